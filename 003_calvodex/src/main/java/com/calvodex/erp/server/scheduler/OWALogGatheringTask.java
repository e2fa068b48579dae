/*
 * Runs a scheduled gathering of IIS OWA logs for one server and records the outcome in the task
 * audit and the dependency status. executeTask finds the server for the task instance and checks
 * that it is admin-enabled. startOWALogsGathering then refreshes the stored IIS log settings,
 * turns the stored log paths into UNC paths and reads the gathering period. A background
 * FailedOWALogThread handles files whose names start with "fr" from its own LogCopyThread, while
 * the calling thread parses the other files from a second LogCopyThread, and both delete each
 * local copy once it is handled. Error messages from both sides are collected into sets and turned
 * into dependency status codes and an error string, which executeTask rethrows as a
 * TaskExecutionException.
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
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.gathering.owa.FailedOWALogTask;
import com.calvodex.erp.server.gathering.owa.IISDBHandler;
import com.calvodex.erp.server.gathering.owa.IISHandler;
import com.calvodex.erp.server.gathering.owa.OWAException;
import com.calvodex.erp.server.gathering.owa.OWALogTask;
import com.calvodex.erp.server.gathering.owa.OWAWriter;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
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

/**
 * Per-run values live in instance fields that executeTask and startOWALogsGathering overwrite on
 * each run, so runs on the same instance share and overwrite them.
 */
public class OWALogGatheringTask implements Task {
	
	/**
	 * Bean looked up in the constructor; executeTask uses its own from CommonUtil, while
	 * startOWALogsGathering reads ScheduleInfo through this one.
	 */
	private Persistence persistence;

	private Long scheduleID; // NO I18N

	private Long taskID; // NO I18N

	private Long taskInstanceID; // NO I18N

	private String userName; // NO I18N

	private String password; // NO I18N

	private String domainName; // NO I18N
	
	private String gatheringServerName; // NO I18N
	
	private String serverLogDirPath; // NO I18N

	/**
	 * Local folder server.dir/data/<server name>/ where both copy threads put files; the inner
	 * FailedOWALogThread reads this field directly.
	 */
	private String localLogDirPath; // NO I18N
	
	private String fowaServerDirLogDirPath; // NO I18N
	
	private Date fromDate;

	private Date toDate;

	private final String currentWorkDir = System.getProperty("server.dir"); // NO I18N
	private static String owaSearchPattern = "\\*";
	private static String failedOwaSearchPattern = "\\*";

	/**
	 * Static, so shared by every instance in the JVM: after the first license-expired audit
	 * message is written, later license-expired failures leave the audit message unset, because
	 * nothing in this class clears the flag.
	 */
	private static boolean licenseFlag = false;
	
	/**
	 * Set by startOWALogsGathering when regular OWA parsing produced errors; executeTask reads it
	 * together with errorMessage, resets both and throws.
	 */
	private boolean errorParsingLogFile = false;
	
	private String errorMessage = null;
	
	/**
	 * Windows extended-length UNC prefix that formatLogDirPath puts before the server name for
	 * drive-letter paths.
	 */
	private String serverLogDirPathPrefix; // NO I18N

	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * Looks up the Persistence bean and sets the UNC prefix; a lookup failure is printed and
	 * rethrown, so the task is not created.
	 */
	public OWALogGatheringTask() throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task Constructor Begin...");
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence"); // NO I18N
			serverLogDirPathPrefix = "\\\\?\\UNC\\";
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task Constructor End...");
	}

	/**
	 * 
	 * Called when this task is stopped; only logs the stop.
	 * 
	 */
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - Stopped");
	}

	/**
	 * 
	 * This method is used to get this task's name.
	 * 
	 * @return String returns the name of this task.
	 */
	public String tostring() {

		return (new String("OWA Logs Gathering Task")); // NO I18N
	}

	/**
	 * 
	 * This method implements the functionality performed by the taskengine. The
	 * details regarding the schedule information, the task information, the
	 * task instance information can be obtained through an object of
	 * TaskContext which is passed as a parameter to this method.
	 * 
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task executeTask Method Begin...");
		// The instance ID keys the GatheringServers row read below; scheduleID later keys the
		// credentials, the gathering period and the ScheduleInfo lookups.
		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();

		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Schedule ID : " + scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Task ID     : " + taskID);
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Instance ID : " + taskInstanceID);

		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), taskInstanceID, 0));

			// Only the first GatheringServers row for this instance is used; its SERVER_ID selects
			// the Servers row.
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");

			Long serverID = (Long) tempRow.get("SERVER_ID");

			DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0));

			Iterator<Row> serversRows = serversDataObject.getRows("Servers");

			// gatheringServerName is set only if a Servers row exists; otherwise it keeps its
			// earlier value, and startOWALogsGathering refuses to run when it is null.
			if (serversRows.hasNext()) {
				tempRow = serversRows.next();

				gatheringServerName = (String) tempRow.get("SERVER_NAME");

			}

			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);

			// A server whose admin status is disabled fails the run before any copying starts,
			// with a localized message that ends up in the audit status.
			if (!isAdminEnabled) {
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen")); // NO I18N
			}

			startOWALogsGathering();
			// Parsing errors do not throw inside startOWALogsGathering; they come out here. The
			// flag and message are cleared first so the next run on this instance starts clean,
			// and a null message falls back to a fixed text.
			if(errorParsingLogFile){
				logger.log(Level.INFO,Thread.currentThread() + " Error while running the owa log gathering");
				String tempErrorMessage = errorMessage;
				if(tempErrorMessage == null){
					tempErrorMessage = "Error while parsing";
				}
				errorParsingLogFile = false;
				errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The audit message depends on the exception text. A null text gives the generic
			// failed text, the license-expired text is reported once per JVM, and any other text
			// is used as is. A known server name is put in front as "name -> text", and every path
			// rethrows as TaskExecutionException.
			String message = e.getMessage();
			if(message == null){
				if(gatheringServerName != null){
					taskContext.setAuditStatusMessage(gatheringServerName+" -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));	
				}else{
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));	
				}
			}else if(message.equals(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"))){
				if(!licenseFlag){
					taskContext.setAuditStatusMessage(e.getMessage());
					licenseFlag = true;
				}
			}else{
				if(gatheringServerName != null){
					taskContext.setAuditStatusMessage(gatheringServerName+" -> "+e.getMessage());	
				}else{
					taskContext.setAuditStatusMessage(e.getMessage());
				}
			}
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task executeTask Method End...");
	}

	/**
	 * 
	 * This method is used to Copy the Required OWA Log Files From Gathering Server to Local.
	 * 
	 */
	public void startOWALogsGathering() throws Exception {
		// Errors are kept in sets so a message repeated for many files is reported once; regular
		// OWA errors and failed-logon errors stay apart because they feed different outcomes.
		HashSet<String> tempOwaErrorMessages = new HashSet<String>();
		HashSet<String> tempfowaErrorMessages = new HashSet<String>();
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task startOWALogsGathering Method Begin...");
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(taskInstanceID);
		Long gatheringServerID = (Long) taskInstanceServerInfo.get("SERVER_ID");
		String serverStatus = (String) taskInstanceServerInfo.get("STATUS");
		Long orgId = (Long) taskInstanceServerInfo.get("ORG_ID");
		// All four values must be present, or the run fails with the
		// unable-to-retrieve-server-information message at the end of this method.
		if (gatheringServerID != null && gatheringServerName != null && serverStatus != null && orgId != null) {
			if (serverStatus.equalsIgnoreCase("Unmanaged")) {
				throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged")); // NO I18N
			}
			// Credentials belong to the schedule, not the server, and are passed to the IIS query
			// and to both copy threads.
			Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
			userName = credentialMap.get("userName"); // NO I18N
			password = credentialMap.get("password"); // NO I18N
			domainName = credentialMap.get("domainName"); // NO I18N
			Persistence pers = CommonUtil.getPersistence();
			// All Servers rows are loaded, and the row for this server is picked in memory by
			// SERVER_ID.
			SelectQuery serverSq = new SelectQueryImpl(new Table("Servers"));
			serverSq.addSelectColumn(Column.getColumn("Servers", "*"));
			DataObject serversDataObject = pers.get(serverSq);
			Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"), gatheringServerID, 0);
			Row serverRow = serversDataObject.getRow("Servers", criteria1);
			
			//get log info from IIS
			try{
				// IIS settings are read from the server and stored only when the log path was not
				// customised. A NativeException is reported to the "OWA" dependency handler with
				// status "1" and its module, API and error code. Any other failure is only
				// printed, and gathering goes on with the stored paths.
				boolean customUpd = (boolean) serverRow.get("IS_CUSTOM_UPDATED");
				if(!customUpd){
					Properties loggingProps = IISHandler.getIISDetails(gatheringServerID, userName, password, domainName);
					IISDBHandler.updateIISServerLogInfo(gatheringServerID, loggingProps);
				}
			}catch(NativeException ne){
				Hashtable hash = ne.getCriticalError();
				String moduleName = (String)hash.get("MODULE_NAME");
				String apiName = (String)hash.get("API_NAME");
				String errorCode = (String)hash.get("ERROR_CODE");
				HashMap<String,String> inputs = new HashMap();
				inputs.put("orgId", orgId.toString());
				inputs.put("serverId", gatheringServerID.toString());
				inputs.put("moduleName", moduleName);
				inputs.put("apiName", apiName);
				inputs.put("errorCode", errorCode);
				inputs.put("status", "1");
				DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			// Both stored paths are converted to UNC form. Either may stay null, which later
			// disables that side and records a path-information error instead.
			serverLogDirPath = formatLogDirPath((String) serverRow.get("UPDATED_IIS_LOG_PATH"));
			fowaServerDirLogDirPath = formatLogDirPath((String) serverRow.get("IIS_FAILED_LOG_PATH"));
			// The period must hold exactly two dates, read as from and to; any other size ends the
			// run.
			ArrayList<Date> gatheringPeriod= ScheduledDetails.getLogGatheringPeriodInfo(scheduleID);
			if (gatheringPeriod.size() == 2) {
				fromDate = gatheringPeriod.get(0);
				toDate = gatheringPeriod.get(1);
			} else {
				throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
			}
			// mkdir creates one level only, so the data folder is created before the per-server
			// folder inside it.
			localLogDirPath = new String(currentWorkDir+File.separator+"data"+File.separator + gatheringServerName+File.separator);
			File tempDir = new File(currentWorkDir+File.separator+"data"+File.separator);

			if (!tempDir.exists()) {
				logger.log(Level.CONFIG, Thread.currentThread() + " '" + currentWorkDir + "\\Data' Directory Does Not Exists. Creating The Directory...");
				tempDir.mkdir();
			} else {
				logger.log(Level.CONFIG, Thread.currentThread() + " '" + currentWorkDir + "\\Data' Directory Exists.");
			}
			File tempFile = new File(localLogDirPath);
			if (!tempFile.exists()) {
				logger.log(Level.CONFIG, Thread.currentThread() + " " + localLogDirPath + " Does Not Exists. Creating The Directory...");
				tempFile.mkdir();
			} else {
				logger.log(Level.CONFIG, Thread.currentThread() + " " + localLogDirPath + " Exists.");
			}

			logger.log(Level.CONFIG, Thread.currentThread() + " serverLogDirPath : " + serverLogDirPath);
			logger.log(Level.CONFIG, Thread.currentThread() + " fowaServerDirLogDirPath : " + fowaServerDirLogDirPath);
			logger.log(Level.CONFIG, Thread.currentThread() + " localLogDirPath : " + localLogDirPath);
			logger.log(Level.CONFIG, Thread.currentThread() + " fromDate : " + fromDate.toString());
			logger.log(Level.CONFIG, Thread.currentThread() + " toDate : " + toDate.toString());
			// The thread object is built even when the failed-logon path is null, so getErrors can
			// be read below in either case; it is only started when the path is known.
			FailedOWALogThread failedOwaLog = new FailedOWALogThread(orgId, gatheringServerID, gatheringServerName, userName, password, domainName, fowaServerDirLogDirPath, localLogDirPath, failedOwaSearchPattern, fromDate, toDate);
			Thread fowaThread = null;
			if(fowaServerDirLogDirPath != null) {
				 fowaThread = new Thread(failedOwaLog,"FailedOWALogThread");
				fowaThread.start();
			}
			else{
				tempfowaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"));
			}
			
			if (serverLogDirPath != null) {
				LogCopyThread logCopyThread = new LogCopyThread(orgId, gatheringServerID, userName, password, domainName, serverLogDirPath, localLogDirPath, owaSearchPattern, fromDate, toDate, true,"OWA");
				new Thread(logCopyThread).start();
				// Keeps polling until the copy thread reports all files copied and the copied list
				// is empty, always taking the head entry so files are handled in list order.
				while (!logCopyThread.getAllLogFilesCopiedFlag() || logCopyThread.getCopiedLogFilesListSize() > 0) {
					logger.log(Level.CONFIG, Thread.currentThread() + " Checking If Any Files Are Available For Parsing..");
					logCopyThread.checkCopiedLogFilesListSize();

					if (logCopyThread.getCopiedLogFilesListSize() > 0) {
						String logFile = "";
						String parentFolder = "";
						try {
							HashMap<Object, Object> fileDetails = logCopyThread.getCopiedLogFilesListDetails(0);
							logFile = (String) fileDetails.get("fileName");
							parentFolder = (String) fileDetails.get("parentFolder");
							// Files starting with "fr" (in any case) are not parsed here, since
							// the failed-logon thread handles them, but they are still deleted and
							// removed from the list below.
							if(!logFile.toLowerCase().startsWith("fr")) {
							logger.log(Level.CONFIG, Thread.currentThread() + " parsing file logFile : " + logFile + " | parentFolder: " + parentFolder);

							OWALogTask task = new OWALogTask(gatheringServerName, orgId, logFile,parentFolder);
							task.process();

							// The file is marked 3 after a successful parse and 1 in either catch,
							// where its message joins the OWA error set.
							LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 3);
							
							}
						} catch (com.calvodex.erp.server.gathering.owa.OWAException e) {
							LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
							tempOwaErrorMessages.add(e.getMessage());
						}catch(Exception e) {
							LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
							tempOwaErrorMessages.add(e.getMessage());
							}
						finally {
							// The local copy is deleted whether or not parsing worked, using the
							// parent folder when the copy thread gave one. For example, parent
							// "W3SVC1" and file "u_ex1.log" give
							// server.dir/data/<server>/W3SVC1/u_ex1.log.
							String fileToBeDeleted = "";
							if (parentFolder != null && !parentFolder.equals("")) {
								fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator + parentFolder + File.separator + logFile);
							} else
								fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator + logFile);
							new File(fileToBeDeleted).delete();
						}
						// The head is removed only after the finally block, so the loop condition
						// stays true until this file is fully handled.
						logCopyThread.removeCopiedLogFilesListElement(0);
					}
				}
				// The copy thread's own error message is added once its loop has finished.
				if(logCopyThread.getErrorMessage() != null){
					tempOwaErrorMessages.add(logCopyThread.getErrorMessage());
				}
			}else{
				tempOwaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_owa"));
			}
			
			// Joining before reading getErrors makes sure the failed-logon thread has stopped
			// adding to its error set, which is a plain HashSet.
			if(fowaThread != null) {
				fowaThread.join();
			}
			HashSet<String> tempfowaErrorMsg = failedOwaLog.getErrors();
			if(tempfowaErrorMsg != null && !tempfowaErrorMsg.isEmpty()){
				tempfowaErrorMessages.addAll(tempfowaErrorMsg);
			}
			// Dependency status for failed logon is written only when that thread ran. The stored
			// row for this server gives the base values; with no row, status stays 0 and the other
			// fields stay null.
			if(fowaThread != null){
				HashMap<String,String> inputs = new HashMap();
				inputs.put("orgId", orgId.toString());
				inputs.put("serverId", gatheringServerID.toString());
				String moduleName = null;
				String errorCodeStr = null;
				String apiName = null;
				Integer status = 0;
				DataObject deDataObj = DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
				if(deDataObj != null){
					Row row = deDataObj.getRow("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), gatheringServerID, 0));
					if(row != null){
						moduleName = (String)row.get("MODULE_NAME");
						apiName = (String)row.get("API_NAME");
						errorCodeStr = (String)row.get("ERROR_CODE");
						status = (Integer)row.get("STATUS");
					}
				}
				// With errors, status becomes 1 and the stored error code is ORed with the bits
				// for the messages; for example, stored "16" plus a no-log-files message gives 16
				// | 0x20 = 48. Without errors, the stored values are written back unchanged.
				if(tempfowaErrorMessages.size() > 0){
					String errMsg = constructErrorMsgString(tempfowaErrorMessages);
					status = 1;
					Integer errorCode = (errorCodeStr != null && !errorCodeStr.equals(""))?Integer.parseInt(errorCodeStr):0;
					int err = getErrorCode(tempfowaErrorMessages);
					errorCode = errorCode | err;
					inputs.put("moduleName", "IIS_FRT_GatheringError");
					inputs.put("apiName", "IIS_FRT_GatheringError_API");
					inputs.put("errorCode", errorCode.toString());
					inputs.put("status", status.toString());
					logger.log(Level.INFO,Thread.currentThread() + " Failed Owa Logon Error msg : " +errMsg);
				}else {
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode", errorCodeStr);
					inputs.put("status", status.toString());
				}
				DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").updateStatus(inputs);
			}
			// Only regular OWA errors fail the task; failed-logon errors go only to the dependency
			// status.
			if(tempOwaErrorMessages.size() > 0 ){
				errorParsingLogFile = true;
				errorMessage = constructErrorMsgString(tempOwaErrorMessages);
			}
			// orgID comes from ScheduleInfo and stays null when the schedule has no row there.
			Long orgID = null;
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
			if (scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0) {
				Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
				if (scRow != null) {
					orgID = (Long) scRow.get("ORG_ID");
				}
			}
			// Subtracting the zone and DST offsets shifts local time to UTC; at UTC+5:30 with no
			// DST, 19,800,000 ms are subtracted. Nanos are set to zero to drop the part below one
			// second.
			java.util.Date today = new java.util.Date();
			Calendar cal = Calendar.getInstance();                	
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);            		
			Timestamp currentTime = new Timestamp(today.getTime() - offset);
			currentTime.setNanos(0);
			CommonUtil.setTaskCollectedTime("OWA Logs", orgID, currentTime);
		} else {
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task startOWALogsGathering Method End...");
	}
	
	/**
	 * Adds "; " after every message, including the last. For example, {"A","B"} gives "A; B; " in
	 * the set's iteration order, and an empty set gives "".
	 */
	public String constructErrorMsgString(HashSet<String> errSet){
		String errMsg = "";
		Iterator<String> it = errSet.iterator();
		while (it.hasNext()) {
			String message = it.next();
			errMsg = errMsg + message+"; ";
		}
		return errMsg;
	}
		
	/**
	 * Sets one bit per kind of message, compared case-insensitively with the localized texts: 0x4
	 * parsing, 0x8 database dump, 0x10 path not found, 0x20 no files, 0x40 access denied, 0x80
	 * logon failure, 0x100 bad net path, 0x200 bad path name, 0x400 no failed-logon path, and
	 * 0x800 for any other message. For example, access denied plus an unknown text gives 0x40 |
	 * 0x800 = 0x840.
	 */
	public int getErrorCode(HashSet<String> errSet){
		int errorCode = 0;
		Iterator<String> it = errSet.iterator();
		while (it.hasNext()) {
			String message = it.next();
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"))){
				errorCode = errorCode | 4;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.db_dump_exception"))){
				errorCode = errorCode | 8;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.log_path_not_found_error_text"))){
				errorCode = errorCode | 0x10;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.no_log_files_found_text"))){
				errorCode = errorCode | 0x20;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.access_denied_text"))){
				errorCode = errorCode | 0x40;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.logon_failure_text"))){
				errorCode = errorCode | 0x80;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_netpath_text"))){
				errorCode = errorCode | 0x100;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_pathname_text"))){
				errorCode = errorCode | 0x200;
			}
			else if(message.equalsIgnoreCase(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"))){
				errorCode = errorCode | 0x400;
			}
			else{
				errorCode = errorCode | 0x800;
			}
		}	
		return errorCode;
	}
	
	/**
	 * A path with a colon becomes prefix + server + separator + the path with ":" replaced by "$"
	 * + separator; on Windows, "C:\logs" on server "web01" gives \\?\UNC\web01\C$\logs\. A path
	 * starting with a backslash only gets a trailing separator, and other paths and null come back
	 * unchanged.
	 */
	public String formatLogDirPath(String serverLogDirPath) throws Exception {
		if (serverLogDirPath != null) {
			if (serverLogDirPath.contains(":")) {
				serverLogDirPath = serverLogDirPathPrefix + gatheringServerName + File.separator + serverLogDirPath.replace(":", "$") + File.separator;
			} else if (serverLogDirPath.startsWith("\\")) {
				serverLogDirPath = serverLogDirPath + File.separator;
			}
		}
		return serverLogDirPath;
	}

	/**
	 * Runs on its own thread and gathers failed-logon files through a separate LogCopyThread,
	 * writing parsed records through one OWAWriter. Its errors go into a set that getErrors
	 * returns after the thread is joined.
	 */
	private class FailedOWALogThread implements Runnable {

		private Long orgId;

		private Long gatheringServerID;

		private String userName;

		private String password;

		private String domainName;		
		
		private String fowaServerDirLogDirPath;

		private String tempDirectoryPath;

		private String searchPattern;

		private String gatheringServerName;

		private Date fromDate;

		private Date toDate;

		private HashSet<String> tempErrorMessages;
		
		/**
		 * Counts successful parses since the last flush.
		 */
		private int recordCount = 0;
		public FailedOWALogThread(Long orgId, Long gatheringServerID,String gatheringServerName, String userName, String password, String domainName, String fowaServerDirLogDirPath, String tempDirectoryPath, String searchPattern, Date fromDate, Date toDate) {
							this.orgId = orgId;
							this.gatheringServerID = gatheringServerID;
							this.userName = userName;
							this.password = password;
							this.domainName = domainName;
							this.fowaServerDirLogDirPath = fowaServerDirLogDirPath;
							this.tempDirectoryPath = tempDirectoryPath;
							this.searchPattern = searchPattern;
							this.fromDate = fromDate;
							this.toDate = toDate;
							this.gatheringServerName = gatheringServerName;
							this.tempErrorMessages = new HashSet<String>();
							this.recordCount = 0;
							
		}

		public void run() {
			OWAWriter owaWriter = null;

			try {
				// The writer is created first so the finally block can close it whatever happens
				// in the copy loop.
				owaWriter = new OWAWriter(gatheringServerName, gatheringServerID, orgId, "failed_owadata", "FailedOWA");
				logger.log(Level.CONFIG, Thread.currentThread() + " Failed OWA Logs Gathering Task FailedOWALogThread Begin...");
				// Copies into the enclosing task's localLogDirPath with the "FOWA" type.
				LogCopyThread owaLogCopyThread = new LogCopyThread(orgId, gatheringServerID, userName, password, domainName, fowaServerDirLogDirPath, localLogDirPath, searchPattern, fromDate, toDate, true,"FOWA");
				new Thread(owaLogCopyThread).start();
				while (!owaLogCopyThread.getAllLogFilesCopiedFlag() || owaLogCopyThread.getCopiedLogFilesListSize() > 0) {
					logger.log(Level.CONFIG, Thread.currentThread() + " Checking If Any Files Are Available For Parsing..");
					owaLogCopyThread.checkCopiedLogFilesListSize();

					if (owaLogCopyThread.getCopiedLogFilesListSize() > 0) {
						String logFile = "";
						String parentFolder = "";
						try {
							HashMap<Object, Object> fileDetails = owaLogCopyThread.getCopiedLogFilesListDetails(0);
							logFile = (String) fileDetails.get("fileName");
							parentFolder = (String) fileDetails.get("parentFolder");
							// Only files starting with "fr" are parsed here; other files are
							// deleted and dropped without parsing.
							if(logFile.toLowerCase().startsWith("fr")) {
								FailedOWALogTask parser = new FailedOWALogTask(gatheringServerName, orgId, logFile, owaWriter, parentFolder);
	                            if(parser.process()) {
									++recordCount;
								}
	                            // The writer is flushed after more than 200 successful parses,
	                            // that is on the 201st, and the count starts again.
	                            if(recordCount > 200) {
									owaWriter.flush();
									recordCount = 0;
								}
							}
							
						} catch (com.calvodex.erp.server.gathering.owa.OWAException e) {
							tempErrorMessages.add(e.getMessage());
						} catch (Exception e) {
							// An exception with no usable text (null, "null" or empty) is recorded
							// as the generic failed-logon parsing message, once.
							if(e.getMessage() != null && !e.getMessage().equals("null") && !e.getMessage().equals("")){
								tempErrorMessages.add(e.getMessage());
							}
							else{
								if(!tempErrorMessages.contains(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"))){
									tempErrorMessages.add(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"));
								}
							}
						    }
						finally {
							String fileToBeDeleted = "";
							if (parentFolder != null && !parentFolder.equals("")) {
								fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator+parentFolder+File.separator+logFile);
							} else
								fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator + logFile);

							// Each local copy is deleted after its attempt, the same way as in the
							// main loop.
							new File(fileToBeDeleted).delete();
						}
						owaLogCopyThread.removeCopiedLogFilesListElement(0);
					}
				}
				if(owaLogCopyThread.getErrorMessage() != null){
					tempErrorMessages.add(owaLogCopyThread.getErrorMessage());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				tempErrorMessages.add(ex.getMessage());
			}finally{
				// Closing can fail with ModuleException, which is recorded as the database dump
				// error, so getErrorCode maps it to 0x8.
				if(owaWriter != null){
					try{
						owaWriter.close();
					}catch(ModuleException me){
						me.printStackTrace();
						tempErrorMessages.add(rb.getString("erp.loggathering.db_dump_exception"));
					}
				}
			}
		}

		/**
		 * Returns the set itself, so read it only after the thread has been joined.
		 */
		public HashSet getErrors(){
			return tempErrorMessages;
		}
	}
	
}
