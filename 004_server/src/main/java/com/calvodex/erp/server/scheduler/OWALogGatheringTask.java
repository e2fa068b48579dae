/*
 * Copies IIS/OWA log files from one gathering server to a local data folder and parses them one by
 * one. executeTask looks up the server for this task instance, checks that admin is enabled, and
 * calls startOWALogsGathering. That method reads the credentials, log path and gathering period,
 * and starts a LogCopyThread. It then parses each copied file with OWALogTask, records a processed
 * status and deletes the local copy. Errors from copying and parsing are gathered into one string
 * in instance fields, and executeTask turns that string into an audit status and a
 * TaskExecutionException. The instance fields carry state in a fixed order: executeTask sets the
 * IDs and server name first, and its finally block reads toDate, generationID and organizationId,
 * which the gathering sets.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This java file is used for Gathering OWA Information.
 */
public class OWALogGatheringTask implements Task {

	private Persistence persistence;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	private Long auditID;
	private Long generationID;
	private String userName;
	private String password;
	private String domainName;
	private String gatheringServerName;
	private String serverLogDirPath;
	private String localLogDirPath;
	private String fowaServerDirLogDirPath;
	/**
	 * Set once setOwaMap has been called for organizationId; executeTask's finally needs it to
	 * decide whether to call removeOwaMap.
	 */
	private boolean isSidMapInitialized = false;
	private Long organizationId;
	private Long serverID;
	private Timestamp fromDate;
	private Timestamp toDate;
	private String serverLogDirPathPrefix;
    /**
     * Root for the local copies under data/<server name>/, used both when creating the folders and
     * when deleting parsed files.
     */
    private final String currentWorkDir = System.getProperty("server.dir");
	private static String owaSearchPattern = "\\*";

    /**
     * Static, so it is shared by every instance in the process: after one task has put the
     * license-expired message in its audit, later tasks failing with that message leave their
     * audit status unset.
     */
    private static boolean licenseFlag = false;

	/**
	 * Set by startOWALogsGathering instead of throwing; executeTask reads both fields, clears them
	 * and then throws.
	 */
	private boolean errorParsingLogFile = false;
	private String errorMessage = null;

	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Starts true and becomes false only in executeTask's catch; the finally updates the
	 * generation audit only while it is still true.
	 */
	private boolean isSuccess = true;

	public OWALogGatheringTask() throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task Constructor Begin...");
		try {
			this.persistence = (Persistence)BeanUtil.lookup("Persistence");
			// Windows extended-length UNC prefix; formatLogDirPath puts it before the server name
			// to build the remote share path.
			this.serverLogDirPathPrefix = "\\\\?\\UNC\\";
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}

		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task Constructor End...");
	}

	
	public void stopTask() throws TaskExecutionException{
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task - Stopped");
	}
	
	public String tostring(){
		return new String("OWA Logs Gathering Task");
	}
	
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task executeTask Method Begin...");
		
		// Takes this schedule off the waiting list before any lookup, so it is removed even if the
		// task fails later.
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		// AUDIT_ID is later passed to addTaskGenerationAudit to link the generation record to this
		// run.
		this.auditID = (Long)taskContext.getAuditRow().get("AUDIT_ID");
		EmpUtil empUtil = EmpUtil.getInstance();

		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task - The Schedule ID : "+this.scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task - The Task ID     : "+this.taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task - The Instance ID : "+this.taskInstanceID);
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// The GatheringServers row for this task instance gives SERVER_ID; if no row exists,
			// the failure falls to the catch below.
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers",
					new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"),taskInstanceID,QueryConstants.EQUAL));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			this.serverID = (Long)tempRow.get("SERVER_ID");
			
			DataObject serversDataObject = persistence.get("Servers",
					new Criteria(Column.getColumn("Servers", "SERVER_ID"),this.serverID,QueryConstants.EQUAL));
			
			Iterator<Row> serversRows = serversDataObject.getRows("Servers");
			// Only the first matching Servers row is used. If there is none, gatheringServerName
			// stays null and the null check in startOWALogsGathering throws.
			if(serversRows.hasNext()) {
				tempRow = serversRows.next();
				this.gatheringServerName = (String)tempRow.get("SERVER_NAME");
			}
			
			// Registers this instance's server name; the finally block checks this map before it
			// removes the organization's OWA map.
			empUtil.setServerInstanceIdNameMap(this.taskInstanceID, this.gatheringServerName);
			
			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(this.serverID);
			
			if(!isAdminEnabled) {
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen"));
			}
			
			this.startOWALogsGathering();

			// Parse and copy errors come back through fields, not exceptions. Both fields are
			// cleared before the throw so a reused instance starts clean, and a null message
			// becomes "Error while parsing".
			if(this.errorParsingLogFile) {
				logger.log(Level.INFO,Thread.currentThread()+" Error while running the owa log gathering");
				String tempErrorMessage = this.errorMessage;
				if(tempErrorMessage == null) {
					tempErrorMessage = "Error while parsing";
				}
				this.errorParsingLogFile = false;
				this.errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
			
		} catch(Exception e) {
			// Chooses the audit status text. A null message gives the generic failed text,
			// prefixed with "server -> " when the name is known. The license-expired text is
			// recorded only the first time in the process. Any other message is recorded with the
			// server prefix when available. Every path rethrows as TaskExecutionException.
			this.isSuccess = false;
			e.printStackTrace();
			String message = e.getMessage();

            if(message == null) {
				if(this.gatheringServerName != null) {
					taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				} else {
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
			} else {
                if(message.equals(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"))) {
                    if(!licenseFlag) {
                        taskContext.setAuditStatusMessage(e.getMessage());
                        licenseFlag = true;
                    }
                } else {
					if(this.gatheringServerName != null) {
						taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+e.getMessage());
					} else {
						taskContext.setAuditStatusMessage(e.getMessage());
					}
                }
			}

            throw new TaskExecutionException(e.getMessage());
		} finally {
			// toDate and generationID are set partway through startOWALogsGathering; isSuccess
			// keeps the update from running after a failed run.
			if(this.isSuccess) {
            	CommonUtil.updateTaskGenerationAudit(this.toDate, this.generationID);
			}
            // The OWA SID map is removed only when this instance created it and the instance name
            // map is empty.
            if(empUtil.getServerInstanceIdNameMap(this.taskInstanceID).isEmpty() && this.isSidMapInitialized) {
            	EmpUtil.getInstance().removeOwaMap(this.organizationId);
            }
			logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task executeTask Method End...");
		}
	}
	
	/**
	 * Validates the task instance's server info and sets up the OWA map once. It refreshes the IIS
	 * version and IIS logging details, and resolves the remote log path and the [fromDate, toDate]
	 * period. It then consumes files from a LogCopyThread, and finally stores the collected errors
	 * and the task's collected time.
	 */
	public void startOWALogsGathering() throws Exception {
		// A HashSet, so the same error from many files is reported once.
		HashSet<String> tempOwaErrorMessages = new HashSet<String>();

		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task startOWALogsGathering Method Begin...");
		
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
		String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
		Long orgId = (Long)taskInstanceServerInfo.get("ORG_ID");
		
		// The server ID, status and organization must come from the instance info, and the name
		// from executeTask; any missing value stops the gathering before files are touched.
		if(gatheringServerID == null || this.gatheringServerName == null || serverStatus == null || orgId == null) {
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}

		if(serverStatus.equalsIgnoreCase("Unmanaged")) {
			throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
		}
		
		// Only the first call on an instance records organizationId and builds the OWA map, so
		// later calls reuse it.
		if(!this.isSidMapInitialized) {
			this.organizationId = orgId;
			EmpUtil.getInstance().setOwaMap(orgId);
			this.isSidMapInitialized = true;
		}
		
		String iisversion = LogUtil.getIISVersion(orgId, gatheringServerID);
		// The stored IIS version is overwritten only by a non-empty value.
		if((iisversion != null) && (!iisversion.equalsIgnoreCase(""))) {
			LogUtil.updateIISVersion(gatheringServerID, iisversion);
		}

		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
		this.userName =credentialMap.get("userName");
		this.password =credentialMap.get("password");
		this.domainName =credentialMap.get("domainName");
		
		Persistence pers = CommonUtil.getPersistence();
		// Loads every Servers row and picks the gathering server in memory with criteria1.
		SelectQuery serverSq = new SelectQueryImpl(Table.getTable("Servers"));
		serverSq.addSelectColumn(Column.getColumn("Servers", "*"));
		DataObject serversDataObject = pers.get(serverSq);
		Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"),gatheringServerID,QueryConstants.EQUAL);

		Row serverRow = serversDataObject.getRow("Servers",criteria1);
		try {
			boolean customUpd = (Boolean)serverRow.get("IS_CUSTOM_UPDATED");
			// Remote IIS details are fetched and stored only when IS_CUSTOM_UPDATED is false.
			if(!customUpd) {
				Properties loggingProps = IISHandler.getIISDetails(gatheringServerID, this.userName, this.password, this.domainName);
				IISDBHandler.updateIISServerLogInfo(gatheringServerID, loggingProps);
			}

		} catch(NativeException ne) {
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			
			HashMap<String, String> inputs = new HashMap<String, String>();
			inputs.put("orgId", orgId.toString());
			inputs.put("serverId", gatheringServerID.toString());
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			
			DependencyChecker.getInstance().getHandler("OWA", null).updateStatus(inputs);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// A null UPDATED_IIS_LOG_PATH stays null and leads to the missing-path error further down
		// instead of a copy.
		this.serverLogDirPath = formatLogDirPath((String)serverRow.get("UPDATED_IIS_LOG_PATH"));
		ArrayList<Timestamp> gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(this.scheduleID, this.taskInstanceID);
		
		// The period must be exactly two timestamps, from and to; any other size stops the
		// gathering.
		if(gatheringPeriod.size() == 2) {
			this.fromDate = gatheringPeriod.get(0);
			this.toDate = gatheringPeriod.get(1);
		} else {
			throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
		}

		// Opens a generation audit entry for fromDate; executeTask's finally closes it with toDate
		// on success.
		this.generationID = CommonUtil.addTaskGenerationAudit(this.auditID,this.fromDate);
		
		this.localLogDirPath = new String(currentWorkDir+File.separator+"data"+File.separator+this.gatheringServerName+File.separator);
		
		// mkdir creates a single level, so data/ has to exist before data/<server>/ can be
		// created.
		File tempDir = new File(currentWorkDir+File.separator+"data"+File.separator);
		if(!tempDir.exists()) {
			logger.log(Level.CONFIG,Thread.currentThread()+" '"+currentWorkDir+"\\Data' Directory Does Not Exists. Creating The Directory...");
			tempDir.mkdir();
		} else {
			logger.log(Level.CONFIG,Thread.currentThread()+" '"+currentWorkDir+"\\Data' Directory Exists.");
		}

		File tempFile = new File(localLogDirPath);
		if(!tempFile.exists()) {
			logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Does Not Exists. Creating The Directory...");
			tempFile.mkdir();
		} else {
			logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Exists.");
		}
		
		logger.log(Level.CONFIG,Thread.currentThread()+" serverLogDirPath : "+this.serverLogDirPath);
		logger.log(Level.CONFIG,Thread.currentThread()+" fowaServerDirLogDirPath : "+this.fowaServerDirLogDirPath);
		logger.log(Level.CONFIG,Thread.currentThread()+" localLogDirPath : "+this.localLogDirPath);
		logger.log(Level.CONFIG,Thread.currentThread()+" fromDate : "+this.fromDate.toString());
		logger.log(Level.CONFIG,Thread.currentThread()+" toDate : "+this.toDate.toString());
		
		if(this.serverLogDirPath != null) {
			// The copy thread fills a list of copied files while this thread parses them. The loop
			// goes on until the copier reports all files copied and the list is empty, always
			// taking element 0.
			LogCopyThread logCopyThread = new LogCopyThread(orgId, gatheringServerID, userName, password, domainName, serverLogDirPath, localLogDirPath, owaSearchPattern, this.fromDate, this.toDate, true, "OWA");
			new Thread(logCopyThread).start();

			while(!logCopyThread.getAllLogFilesCopiedFlag() || logCopyThread.getCopiedLogFilesListSize() > 0) {
				logger.log(Level.CONFIG,Thread.currentThread()+" Checking If Any Files Are Available For Parsing..");
				logCopyThread.checkCopiedLogFilesListSize();

				// parsing the log file
				if(logCopyThread.getCopiedLogFilesListSize() > 0) {
					String logFile = "";
					String parentFolder = "";
					try {
						HashMap<Object,Object> fileDetails = logCopyThread.getCopiedLogFilesListDetails(0);
						logFile = ((String)fileDetails.get("fileName"));
						parentFolder = ((String)fileDetails.get("parentFolder"));
						// Names starting with "fr" in any case are not parsed, but they are still
						// deleted and removed from the list below.
						if(!logFile.toLowerCase().startsWith("fr")) {
							logger.log(Level.CONFIG,Thread.currentThread()+" parsing file logFile : "+logFile+" | parentFolder: "+parentFolder);
							OWALogTask task = new OWALogTask(this.gatheringServerName, orgId, logFile, parentFolder);
							task.process();
							// A file whose name contains today's yyMMdd string is marked 1 and
							// older files 3, each under its parent folder. A failed file is
							// marked 1 the same way.
							if(logFile.contains(TimeUtil.getTodayDate("yyMMdd"))) {
								LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
							} else {
								LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 3);
							}
						}
					} catch (OWAException e) {
						// Failed files are marked 1 like today's file, and their message is
						// collected for the task's error.
						LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
						tempOwaErrorMessages.add(e.getMessage());
					} catch (Exception e) {
						LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
						tempOwaErrorMessages.add(e.getMessage());
					} 
					finally {
						// deleting file
						String fileToBeDeleted = "";
						// Rebuilds the local path the copier used, adding parentFolder as a
						// subfolder when it is set, and deletes the copy whether or not parsing
						// succeeded.
						if(parentFolder != null && !parentFolder.equals("")) {
							fileToBeDeleted = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator+this.gatheringServerName+File.separator+parentFolder+File.separator+logFile);
						} else {
							fileToBeDeleted = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator+this.gatheringServerName+File.separator+logFile);
						}
						new File(fileToBeDeleted).delete();
					}
					
					// Removed only after handling, so the loop condition still counts this file
					// until it is done.
					logCopyThread.removeCopiedLogFilesListElement(0);
				}
			}
			
			if(logCopyThread.getErrorMessage() != null) {
				tempOwaErrorMessages.add(logCopyThread.getErrorMessage());
			}
		} else {
			tempOwaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_owa"));
		}
		
		// Any collected error marks the run as failed; executeTask then throws with the joined
		// text.
		if(tempOwaErrorMessages.size() > 0) {
			this.errorParsingLogFile = true;
			this.errorMessage = constructErrorMsgString(tempOwaErrorMessages);
		}
		
		// ORG_ID comes from ScheduleInfo through the persistence looked up in the constructor; it
		// stays null if no row matches.
		Long orgID=null;
		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",
				new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),this.scheduleID,QueryConstants.EQUAL));
		if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0) 
		{
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			if(scRow != null) 
			{
				orgID = (Long)scRow.get("ORG_ID");
			}
		}

		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		// Subtracts the zone and DST offsets to get a UTC-based time. At UTC+5:30 the offset is
		// 19,800,000 ms, so a local 12:00 is stored as 06:30; nanos are zeroed to whole seconds.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		Timestamp currentTime = new Timestamp(today.getTime() - offset);
		currentTime.setNanos(0);
		CommonUtil.setTaskCollectedTime("OWA Logs",orgID,currentTime);
		
		logger.log(Level.CONFIG,Thread.currentThread()+" OWA Logs Gathering Task startOWALogsGathering Method End...");
	}

	/**
	 * Adds "; " after every message, the last one included. {"a","b"} gives "a; b; " in HashSet
	 * iteration order, and an empty set gives "".
	 */
	public String constructErrorMsgString(HashSet<String> errSet) {
		String errMsg = "";
		Iterator<String> it = errSet.iterator();
		while(it.hasNext()) {
			String message = it.next();
			errMsg += message+"; ";
		}
		return errMsg;
	}

	/*
	 * Combines one bit flag per known error message; any unrecognised message sets 0x800.
	 */
	public int getErrorCode(HashSet<String> errSet) {
		// Each message is matched case-insensitively against the bundle texts, and only its first
		// match sets a bit. A logon-failure message plus one unknown message gives 128 | 2048 =
		// 2176; an empty set gives 0.
		int errorCode = 0;
		Iterator<String> it = errSet.iterator();
		while(it.hasNext()) {
			String message = it.next();
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"))) {
				errorCode = errorCode | 4;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.db_dump_exception"))) {
				errorCode = errorCode | 8;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.log_path_not_found_error_text"))) {
				errorCode = errorCode | 16;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.no_log_files_found_text"))) {
				errorCode = errorCode | 32;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.access_denied_text"))) {
				errorCode = errorCode | 64;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.logon_failure_text"))) {
				errorCode = errorCode | 128;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_netpath_text"))) {
				errorCode = errorCode | 256;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_pathname_text"))) {
				errorCode = errorCode | 512;
				continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"))) {
				errorCode = errorCode | 1024;
				continue;
			}
			errorCode = errorCode | 2048;
		}
		return errorCode;
	}
	
	/**
	 * A drive path such as D:\logs on server srv1 becomes \\?\UNC\srv1\D$\logs\ on Windows. A path
	 * starting with a backslash only gets a trailing separator, and any other value, null
	 * included, is returned unchanged.
	 */
	public String formatLogDirPath(String serverLogDirPath) throws Exception {
		if(serverLogDirPath != null) {
			if(serverLogDirPath.contains(":")) {
				serverLogDirPath = this.serverLogDirPathPrefix+this.gatheringServerName+File.separator+serverLogDirPath.replace(":", "$")+File.separator;
			} else if(serverLogDirPath.startsWith("\\")) {
				serverLogDirPath = serverLogDirPath+File.separator;
			}
		}
		return serverLogDirPath;
	}
}
