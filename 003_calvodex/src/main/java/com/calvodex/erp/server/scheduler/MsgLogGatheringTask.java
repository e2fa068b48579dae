package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.log.MsgLogAggregator;
import com.calvodex.erp.server.log.MsgLogParser;
import com.calvodex.erp.server.log.MsgLogParserFactory;
import com.calvodex.erp.server.log.MsgLogWriter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.server.util.SchedulerUtil;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MsgLogGathering Task is Used For Gathering, Parsing And Storing The 
 * Message Tracking Logs Present On Monitored Exchange Servers.  
 **/
public class MsgLogGatheringTask implements Task
{ 
	//Schedule Task Related Variables
	private Long 			scheduleID;				//Holds Schedule ID
	private Long 			taskID;					//Holds Task ID
	private Long 			taskInstanceID;			//Holds Task Instance / Context ID
			
	//Credential And Location Related Variables
	private String			userName;				//Holds User Name Used For Authentication
	private String			password;				//Holds Password Used For Authentication
	private String			domainName; 			//Holds Domain Name Used For Authentication
	private String 			gatheringServerName;
	
	/**
	 * Stores the location of the Actual Message Tracking Logs Located On The Server
	 */
	private String			serverLogDirPath; 
	
	private	String			localLogDirPath;	  		//Holds The Path Of The Directory Where The Log Files Are To Be Copied 

	private	Date			fromDate; 					//Holds The Date From Which Log Files Are To Be Copied
	private	Date			toDate; 					//Holds The Date Till Which Log Files Are To Be Copied

	private final String 	serverLogDirPathPrefix	= "\\\\?\\UNC\\";			//Holds The Prefix To Be Added To The Actual Logs Location Path
	private final String	currentWorkDir			= System.getProperty("server.dir"); //Holds The Current Work Directory
	
	private static Logger 	logger					= Logger.getLogger("GatheringLogger");	//Logger	
	private static ResourceBundle rb 				= ResourceBundleMgr.getInstance().getBundle();	//ResourceBundle
	
	private Hashtable<String,String> credentialMap	= null;
	
	/**
	 * Set by any per-file or copy failure in startTrackingLogsGathering. executeTask turns it into
	 * one exception and clears it.
	 */
	private boolean errorParsingLogFile = false;
	/**
	 * Failure messages are joined with " ; ", giving "A ; B" after two failing files.
	 */
	private String errorMessage = null;

	/**
	 * Stops The Task
	 */
	public void stopTask() throws TaskExecutionException 
	{
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs Gathering Task - Stopped");
	}

	/**
	 * Returns A Brief Description Of The Task
	 */
	public String tostring()
	{
		return (new String("Message Tracking Logs Gathering Task"));
	}

	//Executes The Task
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method Begin...");
		
		//Getting The Schedule, Task And Task Instance IDs		
		this.scheduleID 	= taskContext.getScheduleID();
		this.taskID 		= taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Schedule ID : " + this.scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Task ID     : " + this.taskID);
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs  Gathering Task - The Instance ID : " + this.taskInstanceID);
		
		try
		{	
			if(!LicenseUtil.isLicenseValid())
			{
				SchedulerUtil.disableAllSchedules();					
				throw new Exception(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"));
			}			
			
			Persistence persistence = CommonUtil.getPersistence();
			/**
			 * Getting the Server ID of the Server Who's TaskInstance ID is 'taskInstanceID'. 
			 * Searching in 'GatheringServers' Table With 'INSTANCE_ID' = 'taskInstanceID'.
			 */
			DataObject 	selectedServerDNDataObject	= persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), this.taskInstanceID, 0));
			Row 		tempRow						= selectedServerDNDataObject.getFirstRow("GatheringServers");
			Long 		serverID					= (Long)tempRow.get("SERVER_ID");			
			
			/**
			 * Getting the Server Name of the Server Who's Server ID is 'serverID'. 
			 * Searching in 'Servers' Table With 'SERVER_ID' = 'serverID'.
			 */
			DataObject			serversDataObject	= persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0));
			Iterator<Row> 		serversRows			= serversDataObject.getRows("Servers");			
			if(serversRows.hasNext())
			{ 
				tempRow = serversRows.next();
				this.gatheringServerName= (String) tempRow.get("SERVER_NAME");
			}
			
			//Calling startTrackingLogsGathering Method
			errorParsingLogFile = false;
			errorMessage = null;
			startTrackingLogsGathering();
			// Per-file failures do not stop the copy and parse loop. They are reported here as one
			// exception, only after every copied file has been processed and the totals computed.
			if(errorParsingLogFile)
			{
				logger.log(Level.INFO,Thread.currentThread() + " Error while running the tracking log gathering");
				// Copies the message and clears both fields before throwing, so the next run on
				// this object starts without earlier errors.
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

			if(message == null)
			{
				if(this.gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(this.gatheringServerName + " -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));  // NO I18N
				}
				else
				{
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));  // NO I18N
				}
			}
			else
			{
				if(this.gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(this.gatheringServerName + " -> "+e.getMessage());
				}
				else
				{
					taskContext.setAuditStatusMessage(e.getMessage());
				}
			}
			
			throw new TaskExecutionException(e.getMessage());
		}
		
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs Gathering Task executeTask Method End...");
	}

	/**
	 * Copies The Message Tracking Logs Of The Scheduled Server, Parses Them
	 * And Loads The Results Into The Database
	 * @throws Exception
	 */	
	public void startTrackingLogsGathering() throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs Gathering Task " +
		"startTrackingLogsGathering Method Begin...");
		
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");

		//Get Values From SchedulerUtil
		HashMap taskInstanceServerInfo	= new SchedulerUtil().getTaskInstanceServerInfo(this.taskInstanceID);
		Long 	gatheringServerID		= (Long) 	taskInstanceServerInfo.get("SERVER_ID");
		this.serverLogDirPath			= (String) 	taskInstanceServerInfo.get("UPDATED_MSG_LOG_PATH");
		String	serverStatus			= (String)	taskInstanceServerInfo.get("STATUS");
		Long	orgId					= (Long)	taskInstanceServerInfo.get("ORG_ID");
		
		// All four values must be present. A null log path is checked separately below and gives
		// its own message.
		if(gatheringServerID != null && this.gatheringServerName != null && serverStatus != null && orgId != null)
		{
			if(serverStatus.equalsIgnoreCase("Unmanaged"))
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
			}
			
			/**
			 * Obtaining Credential Information
			 */
			this.credentialMap			= SchedulerUtil.getCredentialsMap(this.scheduleID);			
			this.userName				= credentialMap.get("userName");
			this.password				= (String)credentialMap.get("password");
			this.domainName				= (String)credentialMap.get("domainName");

			if(this.serverLogDirPath != null)
			{
				// A drive path is turned into an administrative-share UNC path. On Windows,
				// "C:\Logs" on server EX1 becomes "\\?\UNC\EX1\C$\Logs\".
				if(this.serverLogDirPath.contains(":"))
				{
					this.serverLogDirPath	= this.serverLogDirPathPrefix 
											+ this.gatheringServerName 
											+ File.separator 
											+ this.serverLogDirPath.replace(":", "$") 
											+ File.separator;
				}
				else
				{
					// Leading backslashes are stripped so they are not doubled after the server
					// name. "\\Logs" on EX1 becomes "\\?\UNC\EX1\Logs\".
					if(this.serverLogDirPath.startsWith("\\"))
					{
						while(this.serverLogDirPath.indexOf("\\") == 0)
						{
							this.serverLogDirPath	= this.serverLogDirPath.substring(1);
						}
					}
					
					this.serverLogDirPath	= this.serverLogDirPathPrefix 
											+ this.gatheringServerName 
											+ File.separator 
											+ this.serverLogDirPath 
											+ File.separator;
				}
				/**
				 * Obtaining The 'fromDate' And 'toDate'
				 */
				ArrayList<Date> gatheringPeriod = new SchedulerUtil().getLogGatheringPeriodInfo(this.scheduleID);
				
				// Exactly two dates, from and to, are required; any other count aborts the run.
				if(gatheringPeriod.size() == 2)
				{
					this.fromDate = gatheringPeriod.get(0);
					this.toDate   = gatheringPeriod.get(1);
				}
				else
				{
					throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
				}
				
				//Storing The Work Directory Path And The Already Existing Directory
				File currentWorkDirHandle   = null; //Holds Handle To The Current Work Directory
				File localLogDirFile		= null; //Holds Handle To The Local Directory Used To Copy The Logs
				
				this.localLogDirPath = new String(this.currentWorkDir + 
												  File.separator    + 
												  "data"            + 
												  File.separator    + 
												  this.gatheringServerName + 
												  File.separator); 
				
				// mkdir creates a single level, so the data directory is made before the
				// per-server directory inside it.
				currentWorkDirHandle 	= new File(this.currentWorkDir + File.separator + "data" + File.separator);
				
				if(!currentWorkDirHandle.exists())
				{
					logger.log(Level.CONFIG,Thread.currentThread() + " '" + this.currentWorkDir + "\\Data"  + "' Directory Does Not Exists. Creating The Directory...");
					currentWorkDirHandle.mkdir();
				}
				else
				{
					logger.log(Level.CONFIG,Thread.currentThread() + " '" + this.currentWorkDir + "\\Data" +"' Directory Exists.");
				}
				
				localLogDirFile = new File(this.localLogDirPath);
				if(!localLogDirFile.exists())
				{
					logger.log(Level.CONFIG,Thread.currentThread() + " " + this.localLogDirPath + " Does Not Exists. " +
					"Creating The Directory...");
					localLogDirFile.mkdir();
				}
				else
				{
					logger.log(Level.CONFIG,Thread.currentThread() + " " + this.localLogDirPath + " Exists.");
				}
				
				logger.log(Level.CONFIG,Thread.currentThread() + " Server Log Directory Path : " + this.serverLogDirPath);
				logger.log(Level.CONFIG,Thread.currentThread() + " Local Log Directory Path : " + this.localLogDirPath);
				logger.log(Level.CONFIG,Thread.currentThread() + " From Date : " + this.fromDate.toString());
				logger.log(Level.CONFIG,Thread.currentThread() + " To Date : " + this.toDate.toString());
				
				LogCopyThread   logCopyThread   = new LogCopyThread(gatheringServerID,
																	this.userName,
																	this.password,
																	this.domainName,
																	this.serverLogDirPath,
																	this.localLogDirPath,
																	this.fromDate,
																	this.toDate);
				
				MsgLogAggregator msgLogAggregator = MsgLogAggregator.getLogAggregatorInstnace();
				
				ArrayList<String> rawRcvdTrafTableNameList	= new ArrayList<String>();
				ArrayList<String> rawSentTrafTableNameList	= new ArrayList<String>();
				
				// The copy thread fills a list of copied files while this thread takes them from
				// the head, so parsing starts before all copies finish.
				new Thread(logCopyThread).start();
							
				while(true)
				{	
					// The loop ends only when the copy thread reports that all files are copied
					// and the list is empty; until then it keeps polling.
					if (logCopyThread.getAllLogFilesCopiedFlag()==true && logCopyThread.getCopiedLogFilesListSize() <= 0)
					{
						break;
					}
					logger.log(Level.CONFIG,Thread.currentThread() + " Checking If Any Files Are Available For Parsing..");
	
					logCopyThread.checkCopiedLogFilesListSize();
						
					if (logCopyThread.getCopiedLogFilesListSize()>0)
					{					
						// Parse the file
						String logFile = "";
						try
						{
							// The head element is always taken, and it is removed only after the
							// finally block, so files are handled in list order.
							logFile = logCopyThread.getCopiedLogFilesListElement(0);						
	
							MsgLogParserFactory msgLogParserFactory = new MsgLogParserFactory();
							
							MsgLogParser msgLogParser = msgLogParserFactory.getMsgLogParser(logFile);
							msgLogParser.setLogServerDetails(this.gatheringServerName, gatheringServerID,orgId);
													
							// Set the log file name in msgLogParser
							msgLogParser.setLogFileName(logFile);
							
							msgLogParser.parse();
						
							// Create the tables for the log file and get their date suffix
							String dateString = msgLogAggregator.createTables(logFile,
																			 msgLogParser.getRawRcvdCount(),
																			 msgLogParser.getRawSentCount(),
																			 msgLogParser.getUnknownRcvdCount(),
																			 msgLogParser.getUnknownSentCount());
							
							String rcvdRawTrafTableName	   = MsgLogParser.rawRcvdTrafPrefix + dateString;
							String sentRawTrafTableName	   = MsgLogParser.rawSentTrafPrefix + dateString;
							String unknownRcvdTrafTableName= MsgLogParser.unknownRcvdTrafPrefix + dateString;
							String unknownSentTrafTableName= MsgLogParser.unknownSentTrafPrefix + dateString;
							
							// Several log files can share a date suffix, so each table name is
							// listed once, and only when it received rows. These lists are what
							// calculateTotals works on.
							if(!rawRcvdTrafTableNameList.contains(rcvdRawTrafTableName) && msgLogParser.getRawRcvdCount()!=0)// No i18n
							{
								rawRcvdTrafTableNameList.add(rcvdRawTrafTableName);
							}
							
							if(!rawSentTrafTableNameList.contains(sentRawTrafTableName) && msgLogParser.getRawSentCount()!=0)// No i18n
							{
								rawSentTrafTableNameList.add(sentRawTrafTableName);
							}
							
							MsgLogWriter msgLogWriter = new MsgLogWriter();
							
							// A table name is set only for a category with rows, so the writer
							// gets no table for categories with zero entries.
							if(msgLogParser.getRawRcvdCount() != 0) // if there were any entries in the table
							{
								msgLogWriter.setRawRcvdTableName(rcvdRawTrafTableName);
							}
							
							if(msgLogParser.getRawSentCount() != 0) // if there were any entries in the table
							{
								msgLogWriter.setRawSentTableName(sentRawTrafTableName);
							}
							
							if(msgLogParser.getUnknownRcvdCount() != 0) // if there were any entries in the table
							{
								msgLogWriter.setUnknownRcvdTableName(unknownRcvdTrafTableName);
							}
							
							if(msgLogParser.getUnknownSentCount() != 0) // if there were any entries in the table
							{
								msgLogWriter.setUnknownSentTableName(unknownSentTrafTableName);
							}
							
							msgLogWriter.setRawRcvdTrafFileName(msgLogParser.getRawRcvdTrafFileName());
							msgLogWriter.setRawSentTrafFileName(msgLogParser.getRawSentTrafFileName());
							msgLogWriter.setUnknownRcvdTrafFileName(msgLogParser.getUnknownRcvdTrafFileName());
							msgLogWriter.setUnknownSentTrafFileName(msgLogParser.getUnknownSentTrafFileName());
							msgLogWriter.setUnknowUserFileName(msgLogParser.getUnknownUsersFileName());
							msgLogWriter.loadDB();
							
							LogUtil.setLogFileProcessedStatus(gatheringServerID,logFile,3);
						}
						catch (Exception e)
						{		
							// On failure the file gets status 1 instead of 3 and its message is
							// added to errorMessage. The loop then continues with the next file.
							LogUtil.setLogFileProcessedStatus(gatheringServerID,logFile,1);
							e.printStackTrace();
							errorParsingLogFile = true;
							if(errorMessage == null)
							{
								errorMessage = e.getMessage();
							}
							else
							{
								errorMessage = errorMessage + " ; " + e.getMessage();
							}
						}
						finally
						{
							//need to remove the file from the local machine once the parsing is over
							String fileToBeDeleted = currentWorkDir + File.separator + "data" + File.separator + this.gatheringServerName + File.separator + logFile;
							File f = new File(fileToBeDeleted);
							f.delete();
						}
						// The head element is removed even after a failure, so a failing file is
						// not retried in this run.
						logCopyThread.removeCopiedLogFilesListElement(0);							
					}		
				}

				// A copy-thread error is appended to any parse errors. When it is the only error,
				// it also sets errorParsingLogFile so executeTask reports it.
				if (logCopyThread.getErrorMessage() != null)
				{
					if(errorMessage == null)
					{
						errorParsingLogFile = true;
						errorMessage = logCopyThread.getErrorMessage();
					}
					else
					{
						errorMessage = errorMessage + " ; " + logCopyThread.getErrorMessage();
					}
				}
				
				// Totals and the collected time are updated only when a raw received or sent table
				// got rows. A run with no such rows records no collected time.
				if(rawRcvdTrafTableNameList.size() > 0 || rawSentTrafTableNameList.size() > 0) // if there were any entries in the table
				{
					msgLogAggregator.calculateTotals(rawRcvdTrafTableNameList, rawSentTrafTableNameList);
					
					Long		orgID		= null;
					// Getting the corresponding org id
				    DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),scheduleID,0));					
					if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
					{
						Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
						if(scRow != null)
						{
							orgID = (Long) scRow.get("ORG_ID");
						}
					}						
		
					java.util.Date today = new java.util.Date();
					Calendar cal = Calendar.getInstance();
					// Same local-to-UTC shift as the mailbox task, so the stored time is in whole
					// seconds.
					int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);			
					Timestamp currentTime = new Timestamp(today.getTime() - offset);
				    		    currentTime.setNanos(0);
				    
				    CommonUtil.setTaskCollectedTime("Message Tracking Logs", orgID, currentTime);

					logger.log(Level.CONFIG,Thread.currentThread() + " Message Tracking Logs Gathering Task " +
					"startTrackingLogsGathering Method End...");
				}
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text"));
			}
		}
		else
		{
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}
	}
}
