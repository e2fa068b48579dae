/*
 * Gathers message tracking log files from a mail server, parses each one and loads the results
 * into the database. It runs either as a scheduled task, through executeTask with a TaskContext,
 * or as a thread started for one server ID, through run and startGathering. Both entry points
 * check the license and the server's admin status and set gatheringServerName and serverVersion
 * before calling startTrackingLogsGathering. That method resolves the log path, credentials and
 * date range, then consumes files handed over by a LogCopyThread, one at a time. Per-file errors
 * are kept in instance fields and rethrown by the entry point, so an instance carries the state of
 * one run at a time.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.log.MsgLogAggregator;
import com.calvodex.erp.server.log.MsgLogParser;
import com.calvodex.erp.server.log.MsgLogParserFactory;
import com.calvodex.erp.server.log.MsgLogWriter;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for Message Tracking logs gathering - scheduled tasks based
 */
public class MsgLogGatheringTask extends Thread implements Task {

	/**
	 * Set from the TaskContext in executeTask. It stays null on the startGathering path, which
	 * then takes its credentials and period from the organisation rather than the schedule.
	 */
	private Long scheduleID;
	private Long taskID;
	/**
	 * Non-null only on the scheduled path, and startTrackingLogsGathering uses this to decide
	 * where to read server information from.
	 */
	private Long taskInstanceID;
	private String userName;
	private String password;
	private String domainName;
	private String gatheringServerName;
	private String serverVersion;
	private String serverLogDirPath;
	private String localLogDirPath;
	private Date fromDate;
	private Date toDate;
	/**
	 * Java string value is backslash-star-dot-log. It is handed to LogCopyThread as the file
	 * pattern to copy.
	 */
	private static String searchPattern = "\\*.log";
	private static boolean licenseFlag = false;
	private final String serverLogDirPathPrefix = "\\\\?\\UNC\\"; // "\\?\UNC\"
	/**
	 * Root for local copies. Files land under <server.dir>/data/<server name>/ and are deleted
	 * from there after processing.
	 */
	private final String currentWorkDir = System.getProperty("server.dir");
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	/**
	 * Filled from the schedule or the organisation, and read only for the userName, password and
	 * domainName keys.
	 */
	private Hashtable<String, String> credentialMap;
	/**
	 * Set together with errorMessage when any file or copy error was collected. The entry points
	 * read both, reset them and throw the message.
	 */
	private boolean errorParsingLogFile;
	private String errorMessage;
	/**
	 * Volatile because it is written by the gathering thread and read through isCompleted() by
	 * other threads.
	 */
	private volatile boolean isCompleted;
	private Long serverID;

	/**
	 * Used on the task-engine path. The IDs are filled later by executeTask, and no thread is
	 * started here.
	 */
	public MsgLogGatheringTask()
	{
		this.errorParsingLogFile = false;
		this.errorMessage = null;
		this.isCompleted = false;
	}

	/**
	 * Starts the thread immediately, so run calls startGathering with this serverID on the new
	 * thread. Callers poll isCompleted() to learn when it has finished.
	 */
	public MsgLogGatheringTask(Long serverID)
	{
		this.errorParsingLogFile = false;
		this.errorMessage = null;
		this.isCompleted = false;
		this.serverID = serverID;
		this.isCompleted = false;
		start();
	}

	public void run() {
		startGathering(this.serverID);
	}

	/**
	 * Only logs. It neither interrupts a run in progress nor touches the copy thread.
	 */
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task - Stopped");
	}

	public String tostring() {
		return new String("Message Tracking Logs Gathering Task");
	}

	/**
	 * Scheduled entry point. It records the schedule, task and instance IDs, resolves the server
	 * for this instance, runs the gathering, and reports any failure both as the audit status
	 * message and as a TaskExecutionException.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method Begin...");

        this.scheduleID = taskContext.getScheduleID();
        this.taskID = taskContext.getTaskID();
        this.taskInstanceID = taskContext.getID();
        
        logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Schedule ID : " + this.scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Task ID     : " + this.taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Instance ID : " + this.taskInstanceID);

        try
        {
        	//Verify MBX count is more than 25 or not
        	if(!LicenseUtil.isLicenseValid())
	        {
	        	// With an invalid license and more than 25 managed mailboxes, the fallback license
	        	// is applied first. Gathering goes on in every case.
	        	if(MBXLicenseUtil.getManagedMailboxCount(null) > 25)
	        	{
	        		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox");
	        		
	        		// Apply Fallback License
	  	  		  	MBXLicenseUtil.applyNewLicense();
	  	  		  	
	  	  		  	logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox end");
	        	}
	        	
	        }
            //Get the Persistence Object to Interact With Database
            Persistence persistence = CommonUtil.getPersistence();
            
            // Maps this task instance to its server through the GatheringServers table.
            DataObject selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), this.taskInstanceID, 0));
            
            Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
            // This local shadows the serverID field, which stays unset here.
            // startTrackingLogsGathering finds the server again through taskInstanceID.
            Long serverID = (Long)tempRow.get("SERVER_ID");
            
            DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0));
            Iterator<Row> serversRows = serversDataObject.getRows("Servers");
        	// If no Servers row matches, gatheringServerName stays null, and
        	// startTrackingLogsGathering then throws its "unable to retrieve" error.
        	if(serversRows.hasNext())
        	{
            	tempRow = (Row) serversRows.next();
            	this.gatheringServerName = (String) tempRow.get("SERVER_NAME");
            	serverVersion = (String)tempRow.get("SERVER_VERSION");
            }
        	Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			if (!isAdminEnabled) 
			{
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
			}
            this.startTrackingLogsGathering();
			// Per-file errors do not stop the file loop. They are collected and surface here as
			// one exception once every file has been handled.
			if (errorParsingLogFile)
			{
				logger.log(Level.INFO, Thread.currentThread() + " Error while running the tracking log gathering:" + errorMessage);
				// Keeps the audit text bounded. A 600-character message becomes its first 490
				// characters plus "...", 493 in all.
				if(errorMessage.length()>500)
				{
					errorMessage = errorMessage.substring(0,490)+"...";
				}
				String tempErrorMessage = errorMessage;
				// Resets the error state before throwing, so a reused instance starts its next run
				// clean.
				errorParsingLogFile = false;
				errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
        }
        catch(Exception e)
        {
			e.printStackTrace();
			String message = e.getMessage();
			// A null exception message falls back to the generic failure text. The server name is
			// prefixed whenever it is known.
			if(message== null)
			{
				if(this.gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				else
				{
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
			}
			else
			{
				if(this.gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+e.getMessage());
				}
				else
				{
					taskContext.setAuditStatusMessage(e.getMessage());
				}
			}
        	// Rethrown so the task engine records this run as failed after the audit message has
        	// been set.
        	throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method End...");
	}
	/**
	 * Expects gatheringServerName and serverVersion to be set already, and either taskInstanceID
	 * (scheduled) or serverID (single run). It throws on missing server data, an unmanaged server,
	 * a missing log path or a bad period. Parse errors are only recorded in errorParsingLogFile
	 * and errorMessage.
	 */
	public void startTrackingLogsGathering() throws Exception
	{
		// A set, so the same message raised by several files is reported once.
		HashSet<String> tempErrorMessages = new HashSet<>();
		logger.log(Level.INFO, Thread.currentThread() + " Message Tracking Logs Gathering Task startTrackingLogsGathering Method Begin for server: "+this.gatheringServerName+" server version - "+serverVersion);

		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		HashMap taskInstanceServerInfo = null;

		// The scheduled path reads server details for the task instance. Otherwise they come from
		// the server ID given to the constructor.
		if(this.taskInstanceID != null)
		{
			taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
		}
		else
		{
			taskInstanceServerInfo = ExchangeServerUtil.getServerLogGatheringInfo(this.serverID);
		}

		Long gatheringServerID = (Long) taskInstanceServerInfo.get("SERVER_ID");
		this.serverLogDirPath = (String) taskInstanceServerInfo.get("UPDATED_MSG_LOG_PATH");

		String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
		Long orgId = (Long)taskInstanceServerInfo.get("ORG_ID");

		//Errors in determining server to gather or server log files path OR period to gather logs
		if(gatheringServerID == null || this.gatheringServerName == null || serverStatus==null || orgId==null)
		{
			// Any one of the server ID, name, status or organisation being missing is treated as a
			// lookup failure.
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));	
			
		}
		else if(serverStatus.equalsIgnoreCase("Unmanaged"))
		{
			throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
		}
		else
		{
			ArrayList<Date> gatheringPeriod;
			// A schedule supplies both the credentials and the date range. Without one, the
			// organisation's credentials are used with a one-day period from
			// getLogGatheringPeriodInfo.
			if(this.scheduleID != null)
			{
				this.credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
				gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(this.scheduleID);
			}
			else
			{
				this.credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
				gatheringPeriod = getLogGatheringPeriodInfo();

			}
			this.userName = credentialMap.get("userName");
			this.password = credentialMap.get("password");
			this.domainName = credentialMap.get("domainName");

			if(this.serverLogDirPath != null)
			{
				if(this.serverLogDirPath.contains(":"))
				{
					// Drive-letter path becomes an administrative share. On Windows, path C:\Logs
					// on server EX01 becomes \\?\UNC\EX01\C$\Logs\.
					this.serverLogDirPath = ( this.serverLogDirPathPrefix + this.gatheringServerName + File.separator + this.serverLogDirPath.replace(":", "$") + File.separator);
				}
				else if(this.serverLogDirPath.startsWith("\\"))
				{
					// Already a network path, so only a trailing separator is added. For example
					// \\EX01\logs becomes \\EX01\logs\.
					this.serverLogDirPath = ( this.serverLogDirPath+File.separator);
				}
	
				//Errors in determining the gathering dates
				if (gatheringPeriod.size() == 2) 
				{
					this.fromDate = (Date) gatheringPeriod.get(0);
					this.toDate = (Date) gatheringPeriod.get(1);
	
					this.localLogDirPath = new String(this.currentWorkDir + File.separator+ "data" + File.separator + this.gatheringServerName + File.separator);
	
					File currentWorkDirHandle = new File(this.currentWorkDir + File.separator+ "data" + File.separator);
	
					if (!currentWorkDirHandle.exists())
					{
						logger.log(Level.CONFIG, Thread.currentThread() + " '" + this.currentWorkDir + "\\Data' Directory Does Not Exists. Creating The Directory...");
						// mkdir creates only one level, which is why the data directory is made
						// before the per-server directory below it.
						currentWorkDirHandle.mkdir();
					}
					else
					{
						logger.log(Level.CONFIG, Thread.currentThread() + " '" + this.currentWorkDir + "\\Data' Directory Exists.");
					}
	
					File localLogDirFile = new File(this.localLogDirPath);
	
					if (!localLogDirFile.exists())
					{
						logger.log(Level.CONFIG, Thread.currentThread() + " " + this.localLogDirPath+ " Does Not Exists. Creating The Directory...");
						localLogDirFile.mkdir();
					}
					else
					{
						logger.log(Level.CONFIG, Thread.currentThread() + " " + this.localLogDirPath + " Exists.");
					}
	
					logger.log(Level.CONFIG, Thread.currentThread() + " Server Log Directory Path : "+ this.serverLogDirPath);
	
					logger.log(Level.CONFIG, Thread.currentThread() + " Local Log Directory Path : "+ this.localLogDirPath);
	
					logger.log(Level.CONFIG, Thread.currentThread() + " From Date : "+ this.fromDate.toString());
	
					logger.log(Level.CONFIG, Thread.currentThread() + " To Date : "+ this.toDate.toString());
	
					// Copies matching log files between fromDate and toDate into localLogDirPath,
					// on its own thread, and queues their names for this loop.
					LogCopyThread logCopyThread = new LogCopyThread(orgId,gatheringServerID, this.userName, this.password,this.domainName, this.serverLogDirPath,this.localLogDirPath, searchPattern, this.fromDate,this.toDate,false,"MTL");
									
					// The two lists gather the distinct dated raw tables that actually received
					// rows. They are passed to calculateTotals after every file has been handled.
					MsgLogAggregator msgLogAggregator = MsgLogAggregator.getLogAggregatorInstnace();
					ArrayList<String> rawRcvdTrafTableNameList = new ArrayList<String>();
					ArrayList<String> rawSentTrafTableNameList = new ArrayList<String>();
	
					// Computed once as a yyyyMMdd string. Any file whose name contains it gets
					// processed status 1 rather than 3.
					String todayDate = getTodayDate();
					logger.log(Level.CONFIG, Thread.currentThread() + " todayDate: "+todayDate);
	
					// The copier is the producer. This thread consumes the queue that the copier
					// fills.
					new Thread(logCopyThread).start();
	
					// Keeps looping until the copier reports that every file was copied and the
					// queue is empty, so files that arrive late are still handled.
					while (!logCopyThread.getAllLogFilesCopiedFlag() || logCopyThread.getCopiedLogFilesListSize() > 0)
					{
						logger.log(Level.CONFIG, Thread.currentThread()+ " Checking If Any Files Are Available For Parsing..");
						logCopyThread.checkCopiedLogFilesListSize();
						if (logCopyThread.getCopiedLogFilesListSize() > 0)
						{
							String logFile = "";
	
							try
							{
								logFile = logCopyThread.getCopiedLogFilesListElement(0);
								
                    MsgLogParserFactory msgLogParserFactory = new MsgLogParserFactory();
								// A new parser per file, chosen by the server version read from
								// the Servers row.
								MsgLogParser msgLogParser = msgLogParserFactory.getMsgLogParser(serverVersion);
								msgLogParser.setLogServerDetails(this.gatheringServerName, gatheringServerID,orgId);
								msgLogParser.setLogFileName(logFile);
								msgLogParser.parse();
	
								
								// Returns the date suffix used to name the per-date tables. For a
								// suffix S, received raw rows go to rawRcvdTrafPrefix + S.
								String dateString= msgLogAggregator.createTables(logFile, msgLogParser.getRawRcvdCount(),msgLogParser.getRawSentCount(),msgLogParser.getUnknownRcvdCount(),msgLogParser.getUnknownSentCount());
							
								
								String rcvdRawTrafTableName = MsgLogParser.rawRcvdTrafPrefix + dateString;
								String sentRawTrafTableName = MsgLogParser.rawSentTrafPrefix + dateString;
								String unknownRcvdTrafTableName = MsgLogParser.unknownRcvdTrafPrefix + dateString;
								String unknownSentTrafTableName = MsgLogParser.unknownSentTrafPrefix + dateString;
								// The NDR table has no date suffix, so every file writes to the
								// same one.
								String ndrTrafTableName = MsgLogParser.ndrTrafPrefix;
								

								// Only tables with rows are listed, and each only once, even when
								// several log files map to the same date.
								if(!rawRcvdTrafTableNameList.contains(rcvdRawTrafTableName) && msgLogParser.getRawRcvdCount() != 0)
								{
									rawRcvdTrafTableNameList.add(rcvdRawTrafTableName);
								}
								if(!rawSentTrafTableNameList.contains(sentRawTrafTableName) && msgLogParser.getRawSentCount() != 0)
								{
									rawSentTrafTableNameList.add(sentRawTrafTableName);
								}
	
								String tempSentTableName = null;
								String tempRcvdTableName = null;
								String tempExternalDomainTableName = null;
								String tempExternalUserTableName = null;
	
								// The writer is given table names only for categories with a
								// non-zero count. The file names are set for every category.
								MsgLogWriter msgLogWriter = new MsgLogWriter();
								try
								{
	
								if(msgLogParser.getRawRcvdCount() != 0)
								{
									// A uniquely named staging table is created only when this
									// category has rows. loadDB uses it alongside the dated raw
									// table.
									tempRcvdTableName = createRawTempTable("RawRcvdTraf");
									msgLogWriter.setRawRcvdTableName(rcvdRawTrafTableName);
									msgLogWriter.setTempRawRcvdTableName(tempRcvdTableName);
								}
								if(msgLogParser.getRawSentCount() != 0)
								{
									tempSentTableName = createRawTempTable("RawSentTraf");
									msgLogWriter.setRawSentTableName(sentRawTrafTableName);
									msgLogWriter.setTempRawSentTableName(tempSentTableName);
								}
								if(msgLogParser.getExternalDomainCount() != 0)
								{
									tempExternalDomainTableName = createExternalDomainTempTable();								
									msgLogWriter.setExternalDomainTempTableName(tempExternalDomainTableName);
								}
								if(msgLogParser.getExternalUserCount() != 0)
								{
									tempExternalUserTableName = createExternalUserTempTable();	
									msgLogWriter.setExternalUserTempTableName(tempExternalUserTableName);
								}
								if(msgLogParser.getUnknownRcvdCount() != 0)
								{
									msgLogWriter.setUnknownRcvdTableName(unknownRcvdTrafTableName);
								}
								if(msgLogParser.getUnknownSentCount() != 0)
								{
									msgLogWriter.setUnknownSentTableName(unknownSentTrafTableName);
								}
								if(msgLogParser.getNdrCount() != 0)
								{
									msgLogWriter.setNdrTableName(ndrTrafTableName);
								}
								msgLogWriter.setRawRcvdTrafFileName(msgLogParser.getRawRcvdTrafFileName());
								msgLogWriter.setRawSentTrafFileName(msgLogParser.getRawSentTrafFileName());
								msgLogWriter.setUnknownRcvdTrafFileName(msgLogParser.getUnknownRcvdTrafFileName());
								msgLogWriter.setUnknownSentTrafFileName(msgLogParser.getUnknownSentTrafFileName());
								msgLogWriter.setUnknowUserFileName(msgLogParser.getUnknownUsersFileName());
								msgLogWriter.setExternalDomainFileName(msgLogParser.getExternalDomainFileName());
								msgLogWriter.setExternalUserFileName(msgLogParser.getExternalUserFileName());
								msgLogWriter.setNdrTrafFileName(msgLogParser.getNdrTrafFileName());
								// Loads the parser's output files into the tables set above.
								msgLogWriter.loadDB();
	
								}
								finally
								{
								// Temporary tables are dropped once loadDB has finished with
								// them, or after creating or loading them failed.
								if(tempSentTableName != null)
								{
									dropTable(tempSentTableName);
								}
								if(tempRcvdTableName != null)
								{
									dropTable(tempRcvdTableName);
								}
								if(tempExternalDomainTableName != null)
								{
									dropTable(tempExternalDomainTableName);		
								}
								if(tempExternalUserTableName != null)
								{
									dropTable(tempExternalUserTableName);	
								}
								}
								// Today's file can still grow, so it gets status 1, the same
								// status a failed file gets. Older files get status 3.
								if(logFile.contains(todayDate))
								{
									LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile,1);
								}
								else
								{
									LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile,3);
								}
							}
							catch(Exception e)
							{
								// A failed file is marked with status 1 and its message is kept.
								// The loop then goes on with the next file.
								LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile,1);
								e.printStackTrace();
								tempErrorMessages.add(e.getMessage());
							}
							finally
							{
								// The local copy is deleted whether processing succeeded or
								// failed.
								String fileToBeDeleted = this.currentWorkDir + File.separator +"data" + File.separator + this.gatheringServerName + File.separator + logFile;
								new File(fileToBeDeleted).delete();
							}
							// Outside the try, but it still runs after a failure because the catch
							// absorbs the exception, so the queue always shrinks.
							logCopyThread.removeCopiedLogFilesListElement(0);
	
						}
					}
					
					// Reports status 0 to the MTL dependency handler first. If the copier holds a
					// NativeException, the block below overwrites this with status 1 and the error
					// details.
					HashMap<String, String> inputs =  new HashMap();
					inputs.put("orgId",orgId.toString());
					inputs.put("serverId",gatheringServerID.toString());
					inputs.put("moduleName",null);
					inputs.put("apiName",null);
					inputs.put("errorCode",null);
					inputs.put("status", "0");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					DependencyChecker.getInstance().getHandler("MTL").updateStatus(inputs);

					// getNativeException is called only for the NativeException it may throw. The
					// copier's plain error message has already been queued for the final report.
					if (logCopyThread.getErrorMessage() != null)
					{
						tempErrorMessages.add(logCopyThread.getErrorMessage());
						try
						{
							logCopyThread.getNativeException();
						}
						catch(NativeException ne)
						{
							Hashtable hash = ne.getCriticalError();
							String moduleName = (String)hash.get("MODULE_NAME");
							String apiName = (String)hash.get("API_NAME");
							String errorCode = (String)hash.get("ERROR_CODE");
							
							inputs =  new HashMap();
							inputs.put("orgId",orgId.toString());
							inputs.put("serverId",gatheringServerID.toString());
							inputs.put("moduleName",moduleName);
							inputs.put("apiName",apiName);
							inputs.put("errorCode",errorCode);
							inputs.put("status", "1");
							inputs.put("userName", userName);
							inputs.put("domainName", domainName);
							DependencyChecker.getInstance().getHandler("MTL").updateStatus(inputs);
							ne.printStackTrace();
							// Throws a module-specific exception, which skips the totals and the
							// collected-time update below.
							throw ModuleExceptionFactory.getException("MTL",moduleName, apiName, errorCode,userName,domainName,orgId);
						}
					}
	
					// Joins the messages with "; ". For example {"a", "b"} gives "a; b; ", in the
					// set's unspecified order.
					if(tempErrorMessages.size() > 0)
					{
						this.errorParsingLogFile = true;
						this.errorMessage = "";
						Iterator<String> it = tempErrorMessages.iterator();
						while(it.hasNext())
						{
							String message = it.next();
							this.errorMessage += message + "; ";
						}
					}
	
					// When a ScheduleInfo row is found, its ORG_ID replaces the server's
					// organisation for the collected-time record below.
					DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), this.scheduleID, 0));
					if(scheduleCredentialDataObject!=null && scheduleCredentialDataObject.size("ScheduleInfo")>0)
					{
						Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
						if(scRow!=null)
						{
							orgId = (Long)scRow.get("ORG_ID");
						}
					}
					java.util.Date today= new java.util.Date();
					Calendar cal = Calendar.getInstance();
					// Subtracts the local zone and DST offset from the current time. At UTC+5:30
					// that removes 19,800,000 ms. Nanos are then zeroed to drop fractions of a
					// second.
					int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					Timestamp currentTime = new Timestamp(today.getTime()-offset);
					currentTime.setNanos(0);
					// Totals run only when at least one raw table received rows. The listeners are
					// handed to calculateTotals and their completion actions run only after it
					// returns.
					if(rawRcvdTrafTableNameList.size() > 0 || rawSentTrafTableNameList.size() > 0)
					{
						DLMailReceivedOnListener dlMailReceivedOnListener = new DLMailReceivedOnListener();
						MailBoxLastMailSentOnListener mbLastMailSentOnListener = new MailBoxLastMailSentOnListener();
						MbxLastMailReceivedOnListener mbLastMailReceivedListener = new MbxLastMailReceivedOnListener();
						
						msgLogAggregator.calculateTotals(rawRcvdTrafTableNameList, rawSentTrafTableNameList, dlMailReceivedOnListener ,mbLastMailSentOnListener,mbLastMailReceivedListener);
						dlMailReceivedOnListener.doCompletionAction();
						mbLastMailSentOnListener.doCompletionAction();
						mbLastMailReceivedListener.doCompletionAction();
					}
					// Recorded even when parse errors were collected. Those errors only mark the
					// run as failed for the entry point.
					CommonUtil.setTaskCollectedTime("Message Tracking Logs",orgId,currentTime);
					logger.log(Level.INFO, Thread.currentThread() + " Message Tracking Logs Gathering Task startTrackingLogsGathering Method End for server: "+this.gatheringServerName+" server version - "+serverVersion);
				}
				else
				{
					throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
				}
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text"));
			}
		}
	}

	// Create a temporary table for importing raw count files and then import it to db
	private static String createRawTempTable(String tableName) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		String tempTableName = "";
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// Takes the DDL for the base traffic table from the database-specific generator.
			String rawSentTrafTableDef = queryGenerator.getCreateTrafTable(tableName);

			// The number is millis plus a random integer, a sum rather than a concatenation. With
			// millis 1000 and random 7 the result is RawRcvdTraf_1007.
			tempTableName = tableName +"_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger());
			// Case-insensitive replacement of every occurrence of the base name in the DDL, so the
			// copy is created under the temporary name.
			String tempTableDef = rawSentTrafTableDef.replaceAll("(?i)"+tableName, tempTableName);

			logger.log(Level.CONFIG, Thread.currentThread()+" temp"+tableName + "Name Table Definition : "+tempTableDef);

			stmt.executeUpdate(tempTableDef);
		}
		catch(Exception e)
		{
			// Rethrown unchanged. The finally block closes the statement and connection in both
			// cases.
			throw e;
		}
		finally
		{
			DBUtil.safeClose(stmt,conn);
		}
		
		return tempTableName;
	}
	//create external domain temp table
	private static String createExternalDomainTempTable() throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		String retVal = "";
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			// Built the same way as in createRawTempTable: a prefix plus the sum of millis and a
			// random integer.
			retVal = "ExternalDomain_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger());
			logger.log(Level.CONFIG, Thread.currentThread()+ "External domain temp table name : "+retVal);
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// Single column whose string type comes from the query generator with length 500. It
			// is followed by an index named <table>_Idx on that column.
			String query = "create table "+retVal+"(EXTERNAL_DOMAIN_NAME "+queryGenerator.getQuery("StringDataType")+ "(500));";
			stmt.executeUpdate(query);
			query = "create index "+retVal+"_Idx on "+retVal+"(EXTERNAL_DOMAIN_NAME)";
			stmt.executeUpdate(query);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			DBUtil.safeClose(stmt,conn);
		}
		return retVal;
	}

	//create external user temp table
	private static String createExternalUserTempTable() throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		String retVal = "";
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			retVal = "ExternalUser_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger());
			logger.log(Level.CONFIG, Thread.currentThread()+ "External user temp table name : "+retVal);
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// Same shape as the external domain table, but it holds external user email addresses.
			String query = "create table "+retVal+"(EXTERNAL_USER_EMAIL "+queryGenerator.getQuery("StringDataType")+ "(500));";
			stmt.executeUpdate(query);
			query = "create index "+retVal+"_Idx on "+retVal+"(EXTERNAL_USER_EMAIL)";
			stmt.executeUpdate(query);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			DBUtil.safeClose(stmt,conn);
		}
		return retVal;
	}
	//drop table
	private static void dropTable(String tableName) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// Called from the finally block of the file loop. An exception here reaches the
			// per-file catch and is recorded like a parse error.
			stmt.executeUpdate("drop table "+tableName);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			DBUtil.safeClose(stmt,conn);
		}
	}

	/**
	 * Returns the current date as eight digits in yyyyMMdd form. The formatter is fixed to GMT, so
	 * the date is taken in GMT whichever calendar is chosen below.
	 */
	private static String getTodayDate()
	{
		String DATE_FORMAT = new String("yyyyMMdd");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		java.util.Calendar calendar = null;

		// The test is whether the default zone is east of GMT, that is, has a positive offset at
		// this moment.
		if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) 
		{
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
		}
		else 
		{
			calendar = Calendar.getInstance();
		}

		return simpleDateFormat.format(calendar.getTime());
	}

	/**
	 * Single-server entry point, run on this object's own thread. It repeats the executeTask flow
	 * without a TaskContext and only logs failures, and isCompleted is set in finally so that
	 * pollers also see failed runs as finished.
	 */
	public void startGathering(Long serverID)
    {
    	logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method Begin... for Server_id->"+serverID);
        try
        {
        	this.serverID = serverID;
        	// Same license fallback as in executeTask: above 25 managed mailboxes on an invalid
        	// license, the fallback license is applied, and gathering continues either way.
        	if(!LicenseUtil.isLicenseValid())
	        {
	        	if(MBXLicenseUtil.getManagedMailboxCount(null) > 25)
	        	{
	        		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox");
	        		
	        		// Apply Fallback License
	  	  		  	MBXLicenseUtil.applyNewLicense();
	  	  		  	
	  	  		  	logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox end");
	        	}
	        	
	        }
            //Get the Persistence Object to Interact With Database
            Persistence persistence = CommonUtil.getPersistence();

            // Fills gatheringServerName and serverVersion for startTrackingLogsGathering. If no
            // row is found, the name stays null and that method fails.
            DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), this.serverID, 0));
            Iterator<Row> serversRows = serversDataObject.getRows("Servers");
        	if(serversRows.hasNext())
        	{
            	Row tempRow = (Row) serversRows.next();
            	this.gatheringServerName = (String) tempRow.get("SERVER_NAME");
            	serverVersion = (String)tempRow.get("SERVER_VERSION");
            }
        	Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(this.serverID);
			if (!isAdminEnabled) 
			{
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
			}
            this.startTrackingLogsGathering();
			if (errorParsingLogFile)
			{
				logger.log(Level.INFO, Thread.currentThread() + " Error while running the tracking log gathering:" + errorMessage);
				// Same 490-character truncation and error reset as in executeTask. Here the thrown
				// exception ends up only in the log.
				if(errorMessage.length()>500)
				{
					errorMessage = errorMessage.substring(0,490)+"...";
				}
				String tempErrorMessage = errorMessage;
				errorParsingLogFile = false;
				errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
        }
        catch(Exception e)
        {
			e.printStackTrace();
			String message = e.getMessage();
            logger.log(Level.INFO, Thread.currentThread() + " Message Tracking Logs Gathering Task Failed With Message->"+message);
        }
        finally
        {
        	isCompleted = true;
        }

		logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method End...");
    }
    /**
     * Polled by callers of the one-argument constructor. It reports true once startGathering has
     * finished, whether it succeeded or not.
     */
    public boolean isCompleted()
    {
    	logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Logs Gathering Task Completion status for server->" +this.serverID+" is->"+ this.isCompleted);
    	return isCompleted;
    }

    // For Single task
	private ArrayList<java.sql.Date> getLogGatheringPeriodInfo()
	{
		// Builds a one-day period: from and to are both today's date in GMT, formatted as
		// yyyy-MM-dd and parsed back with Date.valueOf.
		java.sql.Date fromDate = null;
		java.sql.Date toDate = null;
		ArrayList<java.sql.Date> gatheringPeriodList = new ArrayList<java.sql.Date>();

		String DATE_FORMAT = new String("yyyy-MM-dd");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		java.util.Calendar calendar = null;

		if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) 
		{
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
		} 
		else 
		{
			calendar = Calendar.getInstance();
		}

		fromDate = java.sql.Date.valueOf(simpleDateFormat.format(calendar.getTime()));
		toDate = java.sql.Date.valueOf(simpleDateFormat.format(calendar.getTime()));

		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);

		return gatheringPeriodList;
	}
}
