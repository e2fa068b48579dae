/*
 * Gathers failed OWA logon log files from a remote gathering server and records the outcome.
 * executeTask finds the server linked to the task instance, checks that its admin status is
 * enabled, and then calls startFOWALogsGathering. That method loads the credentials, the
 * failed-request log path and the gathering period. It starts a LogCopyThread that copies files
 * into a local data folder, then polls the thread, parsing each copied file through an OWAWriter
 * and deleting the local copy. Errors are collected into a set and turned into a bit-flag code and
 * a status for the dependency-checker handler. A non-empty error set also sets errorParsingLogFile
 * and errorMessage, which executeTask turns into a TaskExecutionException. Fields carry state
 * between the two methods, so startFOWALogsGathering relies on executeTask having set the IDs and
 * gatheringServerName first.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.erp.server.gathering.owa.FailedOWALogTask;
import com.calvodex.erp.server.gathering.owa.OWAException;
import com.calvodex.erp.server.gathering.owa.OWAWriter;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance holds the per-run state in fields, so a run reads the IDs, server name, credentials
 * and dates set earlier in that same run.
 */
public class FailedOWALogGatheringTask implements Task
{
	private Persistence persistence;
	private Long scheduleID,taskID,taskInstanceID;
	private String userName,password,domainName,gatheringServerName,serverLogDirPath,localLogDirPath,fowaServerDirLogDirPath;
	private java.sql.Date fromDate, toDate;
	private String serverLogDirPathPrefix;
	/**
	 * Local copies live under <server.dir>/data/<server name>/, built from this property both here
	 * and again in the per-file cleanup.
	 */
	private final String currentWorkDir = System.getProperty("server.dir");
	/**
	 * Passed to LogCopyThread as its file search pattern; the Java literal is a backslash followed
	 * by an asterisk.
	 */
	private static String failedOwaSearchPattern = "\\*";
	/**
	 * Static, so it is shared by every instance: once any run has recorded the license-expired
	 * audit message, later runs skip that message.
	 */
	private static boolean licenseFlag = false;
	/**
	 * Set by startFOWALogsGathering when any error was collected; executeTask reads both this flag
	 * and errorMessage, then resets them before throwing.
	 */
	private boolean errorParsingLogFile = false;
	private String errorMessage = null;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	/**
	 * Counts files whose parser reported success since the last flush, so the writer flushes once
	 * the count passes 200.
	 */
	private int recordCount = 0;
	public FailedOWALogGatheringTask() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task Constructor Begin...");
		try
		{
			persistence = CommonUtil.getPersistence();
			// Prefix for the UNC form that formatLogDirPath builds from drive-letter paths.
			serverLogDirPathPrefix ="\\\\?\\UNC\\";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task Constructor End...");
	}

	public void stopTask()throws TaskExecutionException
	{
		logger.log(Level.CONFIG,Thread.currentThread()+ " FOWA Logs Gathering Task - Stopped");
	}

	public String tostring()
	{
		return new String("FOWA Logs Gathering Task");
	}

	public void executeTask(TaskContext taskContext)throws TaskExecutionException
	{
		logger.log(Level.CONFIG,Thread.currentThread()+ " FOWA Logs Gathering Task executeTask Method Begin...");
		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+ " FOWA Logs Gathering Task - The Schedule ID : "+scheduleID );
		logger.log(Level.CONFIG,Thread.currentThread()+ " FOWA Logs Gathering Task - The Task ID     : "+taskID );
		logger.log(Level.CONFIG,Thread.currentThread()+" FOWA Logs Gathering Task - The Instance ID : "+taskInstanceID );
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			/** Getting 'GatheringServer' Information from 'GatheringServers' Table lnkd to Scheduled task instance - Start */
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers",new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"),taskInstanceID,0));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			Long serverID = (Long)tempRow.get("SERVER_ID");
			DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverID,0));
			Row serversRow = serversDataObject.getFirstRow("Servers");
			// Set before the admin check so that even that failure can be prefixed with the server
			// name in the audit message.
			gatheringServerName = (String)serversRow.get("SERVER_NAME");
			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			if(!isAdminEnabled)
			{
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
			}
			/** Getting 'GatheringServer' Information from 'GatheringServers' Table lnkd to Scheduled task instance - End */
			this.startFOWALogsGathering();
			// startFOWALogsGathering does not throw for per-file or copy errors; it signals them
			// through this flag, and the failure is raised here.
			if(errorParsingLogFile)
			{
				logger.log(Level.INFO,Thread.currentThread()+" Error while running the fowa log gathering");
				String tempErrorMessage = errorMessage;
				if(tempErrorMessage==null){
					tempErrorMessage = "Error while parsing";
				}
				// Cleared before throwing so that a later run on the same instance does not
				// inherit this run's error.
				errorParsingLogFile=false;
				errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Picks the audit text: the generic failure text (prefixed by the server name when
			// known) if there is no message, the license message only once, otherwise the message
			// itself with the prefix when possible.
			String message = e.getMessage();
			if(message == null)
			{
				if(gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(gatheringServerName + " -> " + rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				else
				{
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
			}
			else if(message.equals(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text")))
			{
				if(!licenseFlag)
				{
					taskContext.setAuditStatusMessage(e.getMessage());
					licenseFlag = true;
				}
			}
			else if(gatheringServerName != null)
			{
				taskContext.setAuditStatusMessage(gatheringServerName + " -> " + e.getMessage());

			}
			else
			{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			// Rethrown in every case so the task engine records the run as failed, even when the
			// audit message was skipped.
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG,Thread.currentThread()+ " FOWA Logs Gathering Task executeTask Method End...");
	}

	public void startFOWALogsGathering()throws Exception
	{
		HashSet<String> tempfowaErrorMessages = new HashSet<String>();
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task startOWALogsGathering Method Begin...");
		/** Getting Task Instance Server Information - Start */
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(taskInstanceID);

		Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
		String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
		Long orgId = (Long)taskInstanceServerInfo.get("ORG_ID");
		/** Getting Task Instance Server Information - End */

		if( ( gatheringServerID == null ) || ( gatheringServerName == null ) ||( serverStatus == null ) || ( orgId == null ))
		{
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}
		//Unmanaged Server
		if(serverStatus.equalsIgnoreCase("Unmanaged"))
		{
			throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
		}
		//Managed Server
		else
		{
			/** Getting 'ScheduleDataSources' Information linked to Scheduled task - Start */
			//Getting Userid,Password,Domain
			Hashtable<String,String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
			userName = (String)credentialMap.get("userName");
			password = (String)credentialMap.get("password");
			domainName = (String)credentialMap.get("domainName");
			/** Getting 'ScheduleDataSources' Information linked to Scheduled task - End */
			Persistence pers = CommonUtil.getPersistence();
			/** Getting Server Log Path Information from 'Servers' Table - Start */
			String columnList[] = {"SERVER_ID", "IIS_FAILED_LOG_PATH"};
			// Selects two columns for all Servers rows, and getRow then picks the gathering
			// server's row in memory.
			SelectQuery serverSq = new SelectQueryImpl(Table.getTable("Servers"));
			serverSq.addSelectColumns(DBUtil.getSelectColumnList("Servers",columnList));
			DataObject serversDataObject = pers.get(serverSq);
			Criteria criteria1 = new Criteria(Column.getColumn("Servers","SERVER_ID"),gatheringServerID,0);
			Row serverRow = serversDataObject.getRow("Servers",criteria1);
			// A null IIS_FAILED_LOG_PATH stays null here, and the check further down then records
			// the path-not-found message instead of gathering.
			fowaServerDirLogDirPath = formatLogDirPath((String)serverRow.get("IIS_FAILED_LOG_PATH"));
			/** Getting Server Log Path Information from 'Servers' Table - End */
			/** Getting Log Gathering Period Information - Start */
			ArrayList<java.sql.Date> gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(scheduleID);
			// The period must be exactly [fromDate, toDate]; any other size stops the run with an
			// exception.
			if(gatheringPeriod.size() == 2)
			{
				fromDate = gatheringPeriod.get(0);
				toDate = gatheringPeriod.get(1);
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
			}
			/** Getting Log Gathering Period Information - End */
			/**
			 * @ Creating local log directory and passing it as the 'localLogDirPath' to 'LogCopyThread'.
			 *   This will be the local path in which the log files of the gathering server are saved temporarily.
			 */
			localLogDirPath = new String(currentWorkDir + File.separator + "data" + File.separator+ gatheringServerName + File.separator);
			File tempDir = new File(currentWorkDir + File.separator + "data" + File.separator );

			if (!tempDir.exists())
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" '"+currentWorkDir+"\\Data' Directory Does Not Exists. Creating The Directory...");
				// mkdir creates only one level, so the data folder is created before the
				// per-server folder inside it.
				tempDir.mkdir();
			}
			else
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" '"+currentWorkDir+"\\Data' Directory Exists." );
			}
			File tempFile = new File(localLogDirPath);
			if(!tempFile.exists())
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Does Not Exists. Creating The Directory...");
				tempFile.mkdir();
			}
			else
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Exists.");
			}
			//Logs
			logger.log(Level.CONFIG,Thread.currentThread()+" serverLogDirPath : "+serverLogDirPath);
			logger.log(Level.CONFIG,Thread.currentThread()+" fowaServerDirLogDirPath : "+fowaServerDirLogDirPath);
			logger.log(Level.CONFIG,Thread.currentThread()+" localLogDirPath : "+localLogDirPath);
			logger.log(Level.CONFIG,Thread.currentThread()+" fromDate : "+fromDate.toString());
			logger.log(Level.CONFIG,Thread.currentThread()+" toDate : "+toDate.toString());
			if(fowaServerDirLogDirPath != null)
			{
				OWAWriter owaWriter = null;
				try
				{					
					// The writer is opened before copying starts and is closed in the finally
					// block below, even when copying or parsing fails.
					owaWriter = new OWAWriter(gatheringServerName,gatheringServerID,orgId,"failed_owadata","FailedOWA");
					logger.log(Level.CONFIG,Thread.currentThread()+" Failed OWA Logs Gathering Task FailedOWALogThread Begin...");

					LogCopyThread owaLogCopyThread = new LogCopyThread(orgId,gatheringServerID,userName,password,domainName,fowaServerDirLogDirPath,localLogDirPath,failedOwaSearchPattern,fromDate,toDate,true,"FOWA");					
					// Copying runs on its own thread while this thread consumes the copied-file
					// list.
					new Thread(owaLogCopyThread).start();
					// The loop keeps going while copying is unfinished or files remain queued, so
					// files copied just before completion are still parsed.
					while((owaLogCopyThread.getAllLogFilesCopiedFlag() == false) || (owaLogCopyThread.getCopiedLogFilesListSize() > 0))
					{
						logger.log(Level.CONFIG,Thread.currentThread()+" Checking If Any Files Are Available For Parsing..");
						owaLogCopyThread.checkCopiedLogFilesListSize();
						if(owaLogCopyThread.getCopiedLogFilesListSize() > 0)
						{
							String logFile ="";							
							String parentFolder = "";
							try
							{
								// The head of the list is always the one taken; it is removed only
								// after processing, which gives first-in, first-out order.
								HashMap<Object,Object> fileDetails = owaLogCopyThread.getCopiedLogFilesListDetails(0);
								logFile = (String)fileDetails.get("fileName");								
								parentFolder = (String)fileDetails.get("parentFolder");

								// Only names starting with "fr" in any case are parsed; every
								// other copied file is simply deleted in the finally block.
								if(logFile.toLowerCase().startsWith("fr")) {
									FailedOWALogTask parser = new FailedOWALogTask(gatheringServerName,orgId,logFile,owaWriter,parentFolder);
									if (parser.process()) {
										recordCount += 1;
									}
									// For example, when the count reaches 201 the writer flushes
									// and the count resets; rows left over are handled when the
									// writer is closed.
									if (recordCount > 200) {							
										owaWriter.flush();
										recordCount = 0;
									}
								}								
								

							}
							catch(OWAException e)
							{
								tempfowaErrorMessages.add(e.getMessage());
							}
							catch(Exception e)
							{
								// Messages that are null, empty or the text "null" are replaced by
								// the single generic parsing-exception message, so the set holds
								// it at most once.
								if(e.getMessage() != null && (!e.getMessage().equals("null")) && (!e.getMessage().equals("")))
								{
									tempfowaErrorMessages.add(e.getMessage());
								}
								else
								{
									if(!tempfowaErrorMessages.contains(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception")))
									{
										tempfowaErrorMessages.add(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"));
									}
								}
							}
							finally
							{
								// Rebuilds the local copy's path, including the parent folder when
								// there is one, so each processed file is deleted whether parsing
								// succeeded or failed.
								String fileToBeDeleted = "";
								if((parentFolder != null) && (!parentFolder.equals(""))){
									fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator+ gatheringServerName + File.separator + parentFolder + File.separator + logFile);
								}
								else{
									fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator+ gatheringServerName + File.separator + logFile);
								}
								new File(fileToBeDeleted).delete();
							}
							// Removal comes after the finally block; without it the same head
							// entry would be read again on the next pass.
							owaLogCopyThread.removeCopiedLogFilesListElement(0);
						}
					}
					// The copy thread's own failure, such as an access or path error, is added
					// after the loop so it counts toward the error code.
					if(owaLogCopyThread.getErrorMessage() != null)
					{
						tempfowaErrorMessages.add(owaLogCopyThread.getErrorMessage());
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					tempfowaErrorMessages.add(ex.getMessage() != null ? ex.getMessage() : rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"));
				}
				finally
				{					
					if(owaWriter != null)
					{
						try {
							// A failure on close is reported as the database dump error, which
							// getErrorCode maps to bit 8.
							owaWriter.close();
						} catch (ModuleException me) {
							me.printStackTrace();
							tempfowaErrorMessages.add(rb.getString("erp.loggathering.db_dump_exception"));
						}
					}
				}
			}
			else
			{
				tempfowaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"));
			}
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("orgId", orgId.toString());
			inputs.put("serverId", gatheringServerID.toString());
			String moduleName=null,errorCodeStr=null,apiName=null;
			Integer status = 0;
			// With errors, the default is "not configured" when FAILED_OWA_DATA has no rows for
			// this server; if rows exist it becomes a gathering error carrying the joined
			// messages.
			if(tempfowaErrorMessages.size()>0){
				errorParsingLogFile=true;
				moduleName = "IIS_FRT_NOT_CONFIGURED";
				apiName = "IIS_FRT_NOT_CONFIGURED_API";
				errorCodeStr = "1";
				Criteria c = new Criteria(new Column("FAILED_OWA_DATA", "SERVER_ID"), gatheringServerID, 0);
				errorMessage = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
				if(!DBUtil.isTableEmpty("FAILED_OWA_DATA",c)){
					moduleName = "IIS_FRT_GatheringError";
					apiName = "IIS_FRT_GatheringError_API";
					errorMessage = constructErrorMsgString(tempfowaErrorMessages);
				}
				status = 1;
				// Base code 1 ORed with the message bits; for example, access-denied plus
				// no-log-files gives 1|0x40|0x20 = 0x61 (97).
				Integer errorCode = errorCodeStr!=null && !errorCodeStr.equals("") ? Integer.parseInt(errorCodeStr) : 0;
				int err = getErrorCode(tempfowaErrorMessages);
				errorCode = errorCode|err;
				inputs.put("moduleName", moduleName);
				inputs.put("apiName", apiName);
				inputs.put("errorCode", errorCode.toString());
				inputs.put("status", status.toString());				
				logger.log(Level.INFO,Thread.currentThread()+" Failed Owa Logon Error msg : "+errorMessage);
			}else{
				inputs.put("moduleName", moduleName);
				inputs.put("apiName", apiName);
				inputs.put("errorCode", errorCodeStr);
				inputs.put("status", status.toString());				
			}
			DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").updateStatus(inputs);
			Long orgID = null;
			// The org ID for the collected-time record comes from ScheduleInfo and stays null if
			// no row is found.
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
			if (scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
			{
				Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
				if ( scRow != null) {
					orgID = (Long)scRow.get("ORG_ID");
				}

			}
			java.util.Date today = new java.util.Date();

			Calendar cal = Calendar.getInstance();
			// Shifts the epoch value back by the zone and daylight offsets so that, shown in local
			// time, it reads as UTC clock time; at +05:30 with no DST the shift is 19,800,000 ms.
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			Timestamp currentTime = new Timestamp(today.getTime() - offset);
			// Zeroing the nanos drops the millisecond part of the timestamp.
			currentTime.setNanos(0);
			CommonUtil.setTaskCollectedTime("Failed OWA Logs", orgID, currentTime);
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task startOWALogsGathering Method End...");
	}

	public String constructErrorMsgString(HashSet<String> errSet){
		// Each message is followed by "; ", so {A, B} gives "A; B; " with the trailing separator;
		// order follows HashSet iteration, not insertion.
		String errMsg = "";
		Iterator<String> it = errSet.iterator();
		while(it.hasNext()){
			String message = it.next();
			errMsg = errMsg+message+"; ";
		}		
		return errMsg;
	}

	/** Maps each collected error message to its bit flag and combines them. */
	public int getErrorCode(HashSet<String> errSet) {
		int errorCode = 0;
		Iterator<String> it = errSet.iterator();
		while(it.hasNext()){
			String message = it.next();
			// Each message is matched case-insensitively against the bundle texts and sets one
			// bit; any number of unmatched messages together set only 0x800, and duplicates cannot
			// add twice because the input is a set.
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception")))
			{
				errorCode |= 4;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.db_dump_exception"))){
				errorCode |= 8;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.log_path_not_found_error_text"))){
				errorCode |= 0x10;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.no_log_files_found_text"))){
				errorCode |= 0x20;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.access_denied_text"))){
				errorCode |= 0x40;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.logon_failure_text"))){
				errorCode |= 0x80;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_netpath_text"))){
				errorCode |= 0x100;
			}else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_pathname_text"))){
				errorCode |= 0x200;
			}else if(message.equalsIgnoreCase(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"))){
				errorCode |= 0x400;
			}else{
				errorCode |= 0x800;
			}
		}		
		return errorCode;
	}

	public String formatLogDirPath(String serverLogDirPath) throws Exception
	{
		// A null path is returned as null; a path with neither a colon nor a leading backslash is
		// returned unchanged, without a trailing separator.
		if(serverLogDirPath != null)
		{
			if(serverLogDirPath.contains(":"))
			{
				// Every colon becomes "$" and gatheringServerName must already be set; for example
				// D:\logs\FR on WEB01 becomes \\?\UNC\WEB01\D$\logs\FR\ on Windows.
				serverLogDirPath = serverLogDirPathPrefix + gatheringServerName + File.separator + serverLogDirPath.replace(":", "$") + File.separator;
			}
			else if(serverLogDirPath.startsWith("\\"))
			{
				// Paths that start with a backslash, such as \\host\share\logs, only gain a
				// trailing separator.
				serverLogDirPath = serverLogDirPath + File.separator;
			}
		}
		return serverLogDirPath;
	}

}
