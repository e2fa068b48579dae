/*
 * Gathers message tracking logs for one mail server and loads them into the database or
 * Elasticsearch. The class looks up the server, its credentials and the time window, then starts a
 * LogCopyThread that copies matching log files into a local data folder. Each copied file is
 * parsed, written through a log writer into per-date tables, and then deleted. After the loop it
 * reports dependency status, computes totals, runs the last-mail listeners and starts a traffic
 * alerter. There are two entry points: executeTask, driven by the task engine, and the
 * three-argument constructor, which runs startGathering on its own thread. Both fill
 * gatheringServerName and serverVersion before startTrackingLogsGathering runs, and both read back
 * errorParsingLogFile and errorMessage afterwards, so each instance holds the state of a single
 * run.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.erp.server.datalisteners.DLLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.BaseLogAggregator;
import com.calvodex.erp.server.log.BaseLogWriter;
import com.calvodex.erp.server.log.ESLogAggregator;
import com.calvodex.erp.server.log.ESLogWriter;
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
import com.calvodex.erp.server.taskalert.ESEmailTrafficAlerter;
import com.calvodex.erp.server.taskalert.EmailTrafficAlerter;
import com.calvodex.erp.server.taskalert.TrafficAlerter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
 * Runs either as a scheduler Task through executeTask or as its own Thread through the constructor
 * and run. The instance fields carry one run's state between the entry point and
 * startTrackingLogsGathering.
 */
public class MsgLogGatheringTask extends Thread implements Task
{
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	private Long auditID;
	private Long generationID;
	private String userName;
    private String password;
    private String domainName;
    private String gatheringServerName;
    private String serverVersion;
    private String serverLogDirPath;
    private String localLogDirPath;
    private Timestamp fromDate;
    private Timestamp toDate;
    /**
     * The file pattern handed to LogCopyThread. It is static, so all instances share it.
     */
    private static String searchPattern="\\*.log";
    private static boolean licenseFlag=false ;
    /**
     * Prepended when the configured log path holds a drive colon, which builds an extended-length
     * UNC path to the remote server's administrative share.
     */
    private final String serverLogDirPathPrefix = "\\\\?\\UNC\\";
    /**
     * The base folder for local copies. The files land under <server.dir>/data/<server name>/.
     */
    private final String currentWorkDir = System.getProperty("server.dir");
    private static Logger logger = Logger.getLogger("GatheringLogger");
    /**
     * Holds the keys userName, password and domainName, read right after the map is loaded in
     * startTrackingLogsGathering.
     */
    private Hashtable<String, String> credentialMap;
    /**
     * Set by startTrackingLogsGathering when any file or the copy thread reported an error. The
     * caller trims errorMessage, clears both fields and throws.
     */
    private boolean errorParsingLogFile = false;
    private String errorMessage = null;
    /**
     * Volatile because another thread polls isCompleted while run sets this field in its finally
     * block.
     */
    private volatile boolean isCompleted = false;
    
    /**
     * Used only when taskInstanceID is null, which happens on the thread path, to look up
     * gathering info by server.
     */
    private Long serverID;
    
    /**
     * Replaced for each parsed file when Elasticsearch is enabled.
     */
    private ESIndexer esIndexer = null;

    private ESDataHandler esDataHandler = ESDataHandler.getInstance();

    private static ESManager esManager = ESManager.getInstance();

    /**
     * Cleared in executeTask's catch, so the finally block there skips the generation audit
     * update.
     */
    private boolean isSuccess = true;
    
    public MsgLogGatheringTask() {
    	
    }
    
    /**
     * Starts the thread at once. Passing null for fromDate or toDate makes
     * startTrackingLogsGathering use today's period instead.
     */
    public MsgLogGatheringTask(Long serverID, Timestamp fromDate, Timestamp toDate) {
    	this.fromDate = fromDate;
    	this.toDate = toDate;
        this.serverID = serverID;
        isCompleted = false;
        // Comes after the field assignments because run reads serverID, and
        // startTrackingLogsGathering reads fromDate and toDate, on the new thread.
        super.start();
    }
    
    public void run() {
        startGathering(serverID);
    }
    
    /**
     * Only logs the stop. Nothing here interrupts a gathering run that is already under way.
     */
    public void stopTask() throws TaskExecutionException
    {
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task - Stopped");
    }
    
    public String tostring()
    {
        return new String("Message Tracking Logs Gathering Task");
    }
    
    /**
     * Task engine entry point. It finds the server through the GatheringServers row for this task
     * instance, loads the server's name and version, checks admin status and runs the gathering.
     * Any failure becomes the audit status message, prefixed with the server name when known, and
     * is rethrown as TaskExecutionException.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	setName(getClass().getSimpleName());

        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task executeTask Method Begin...");
        
        //Remove the schedule from the waiting list
        ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
        // These ids drive the scheduled path in startTrackingLogsGathering: the credentials and
        // period come from scheduleID, the server info from taskInstanceID.
        scheduleID = taskContext.getScheduleID();
        taskID = taskContext.getTaskID();
        taskInstanceID = taskContext.getID();
        // Passed to addTaskGenerationAudit when the schedule's gathering period is known.
        auditID = (Long)taskContext.getAuditRow().get("AUDIT_ID");
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs  Gathering Task - The Schedule ID : "+scheduleID);
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs  Gathering Task - The Task ID     : "+taskID);
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs  Gathering Task - The Instance ID : "+taskInstanceID);
        
        try
        {
        	// Applies a new license before gathering only when the license is invalid and more
        	// than 25 mailboxes are managed. A count of exactly 25 does not trigger it.
        	if(!LicenseUtil.isLicenseValid() && (MBXLicenseUtil.getManagedMailboxCount(null)>25)) 
        	{
        		logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox");
        		MBXLicenseUtil.applyNewLicense();
        		logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox end");
        	}
        	
        	Persistence persistence=CommonUtil.getPersistence();
        	DataObject selectedServerDNDataObject=persistence.get("GatheringServers",new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),taskInstanceID,QueryConstants.EQUAL));
        	Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
    		// This local shadows the field, so the field stays null here.
    		// startTrackingLogsGathering then takes the taskInstanceID branch.
    		Long serverID = (Long)tempRow.get("SERVER_ID");
    		
    	  	DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,QueryConstants.EQUAL));
    	  	Iterator<Row> serversRows = serversDataObject.getRows("Servers");
    	  	// If no Servers row matches, the name and version stay as they were (null on a fresh
    	  	// instance). startTrackingLogsGathering then fails with the server-information
    	  	// message.
    	  	if(serversRows.hasNext()) {
    	  		tempRow = serversRows.next();
    	  		gatheringServerName = (String)tempRow.get("SERVER_NAME");
    	  		serverVersion = (String)tempRow.get("SERVER_VERSION");
    	  	}
            
            Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
    	  	// The task is refused for servers whose admin status check returns false.
    	  	if(!isAdminEnabled){
    	  		throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen"));
    	  	}
    	  	
    	  	// Reset before the run so that a flag left over from an earlier run on this instance
    	  	// is not reported again.
    	  	errorParsingLogFile = false;
    	  	startTrackingLogsGathering();
    	  	
    	  	if(this.errorParsingLogFile) {
                logger.log(Level.INFO,Thread.currentThread()+" Error while running the tracking log gathering:"+this.errorMessage);
                // Long messages are cut to their first 490 characters plus "...". For example, a
                // 600-character message becomes 493 characters.
                if(this.errorMessage.length()>500) {
            		this.errorMessage = this.errorMessage.substring(0, 490)+"...";
            	}
                String tempErrorMessage = this.errorMessage;
                // The fields are cleared before throwing, so a later run on this instance starts
                // without a stale error.
                errorParsingLogFile = false;
                this.errorMessage = null;
                throw new Exception(tempErrorMessage);
			}
        }
        catch(Exception e)
        {
            // Marks the run failed so the finally block below skips the generation audit update.
            isSuccess = false;
            e.printStackTrace();
            String message=e.getMessage();
            // A null message falls back to the generic failure text. Either way the server name is
            // prefixed when known, for example "MX1 -> " followed by the text.
            if(message==null)
            {
            	if(gatheringServerName != null) {
            		taskContext.setAuditStatusMessage(gatheringServerName + " -> " + rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
            	}
            	else {
            		taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
            	}
            }
            else
            {
            	if(gatheringServerName != null) {
            		taskContext.setAuditStatusMessage(gatheringServerName + " -> " + e.getMessage());
            	}
            	else {
            		taskContext.setAuditStatusMessage(e.getMessage());
            	}
            }
            // The original message is rethrown to the task engine even when it is null.
            throw new TaskExecutionException(e.getMessage());
        }
        finally
        {
            if(isSuccess)
            {
                // generationID is set only on the scheduled path of startTrackingLogsGathering,
                // and toDate is the end of the period gathered.
                CommonUtil.updateTaskGenerationAudit(toDate,generationID);
            }
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task executeTask Method End...");
    }
    

    /**
     * The main pipeline. It validates prerequisites, resolves the server, credentials and period,
     * and builds the remote and local paths. It then starts the copy thread and parses, loads and
     * deletes each copied file in arrival order, collecting failures instead of stopping. Per-file
     * errors are returned through errorParsingLogFile and errorMessage. A critical copy error is
     * thrown as a module exception. Any missing piece of setup information throws its own message.
     */
    public void startTrackingLogsGathering() throws Exception
    {
    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	
        // A set, so identical messages from several failing files are reported once.
        HashSet<String> tempErrorMessages = new HashSet<String>();
        
        logger.log(Level.INFO,Thread.currentThread()+" Message Tracking Logs Gathering Task startTrackingLogsGathering Method Begin for server: "+this.gatheringServerName+" server version - "+this.serverVersion);
        
        boolean isESEnabled = esManager.isESEnabled();

        // Elasticsearch must be running and its data migration past its early phases before any
        // log data is indexed.
        if (isESEnabled) {

            if (!esManager.isESRunning()) {
                throw new Exception(rb.getString("erp.elasticsearch.error.not_running"));
            }

            // Throws unless the phase equals the completed constant or is 3 or higher.
            if ((ESManager.esMigrationPhase != ESConstants.ES_MIGRATON_COMPLETED) && ESManager.esMigrationPhase < 3) {
                throw new Exception(rb.getString("erp.elasticsearch.error.es_data_migration"));
            }

        }
    	
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");

        ArrayList<Long> ndrTrafIdRange = new ArrayList<Long>();
        
        long ndrMaxId=0;
          
        HashMap taskInstanceServerInfo = null;
        // The scheduled path reads server info from the task instance. The thread path reads it by
        // the serverID field.
        if(taskInstanceID != null) {
        	taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(taskInstanceID);
        }
        else {
        	taskInstanceServerInfo = ExchangeServerUtil.getServerLogGatheringInfo(serverID);
        }
        
        Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
        this.serverLogDirPath = (String)taskInstanceServerInfo.get("UPDATED_MSG_LOG_PATH");
        String serverStatus = (String) taskInstanceServerInfo.get("STATUS");
        Long orgId = (Long) taskInstanceServerInfo.get("ORG_ID");
      
        // The id, name, status and org must all be present, otherwise the final else throws the
        // server-information message.
        if(gatheringServerID != null && this.gatheringServerName != null && serverStatus != null && orgId != null)
        {
            if(isESEnabled) {
                
                EmpUtil empUtil = EmpUtil.getInstance();
                ExchangeObjMaps exchangeObjMaps = empUtil.getExchangeObjMaps(orgId);
                
                // Exchange object maps for the org must already be loaded, because the ES writer
                // initializes from them for each file.
                if (exchangeObjMaps == null) {
                    throw new Exception(rb.getString("erp.exchange.obj.map.not_loaded_error"));
                }
                
                String isEsDeleteComplete = CommonUtil.getSymParameter("IS_ES_DELETE_COMPLETE");
                
                // Runs only when the parameter exists and is not "true". Success sets it to "true"
                // so later runs skip the cleanup. A failure is only printed, the parameter stays
                // unchanged, and gathering goes on.
                if(isEsDeleteComplete != null && !Boolean.parseBoolean(isEsDeleteComplete)) {
                    
                    Connection connection = null;
                    DataSet dataset = null;
                    try {
                        
                        logger.log(Level.INFO, Thread.currentThread() + "The deletion of data for already deleted organizations in Elasticsearch has started");
                        
                        ArrayList<Long> orgIdList = OrgSettingsUtil.getOrganizationIDList();
                        
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        
                        SelectQuery selectQuery = new SelectQueryImpl(new Table("ERP_ES_MetaTable"));
                        selectQuery.addSelectColumn(new Column("ERP_ES_MetaTable", "ORG_ID").distinct());
                        // Selects the distinct ORG_ID values in ERP_ES_MetaTable that are not in
                        // the current organization list. Each value found has its Elasticsearch
                        // data deleted.
                        selectQuery.setCriteria(new Criteria(Column.getColumn("ERP_ES_MetaTable", "ORG_ID"), orgIdList.toArray(), QueryConstants.NOT_IN));
                        dataset = relationalAPI.executeQuery(selectQuery, connection);
                        
                        while(dataset.next()) {
                            OrgSettingsUtil.deleteESData((Long) dataset.getValue(1));
                        }
                        
                        CommonUtil.updateSymParameter("IS_ES_DELETE_COMPLETE", "true");
                        
                        logger.log(Level.INFO, Thread.currentThread() + "The deletion of data for already deleted organizations in Elasticsearch has Ended");
                        
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }finally {
                        // Closes the dataset and connection whether or not the cleanup succeeded.
                        DBUtil.safeClose(dataset, connection);
                    }
                }
            }
            
        	// The match is case-insensitive, so "UNMANAGED" is rejected too.
        	if(serverStatus.equalsIgnoreCase("Unmanaged")) {
        		throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
        	}
        	ArrayList<Timestamp> gatheringPeriod = null;
        	// With a schedule, the credentials and period come from the schedule, and a generation
        	// audit row is opened with the period start. Without one, the organization's
        	// credentials are used together with the constructor dates when both are set, or else
        	// today's period.
        	if( scheduleID!= null) {
        		this.credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
        		gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(scheduleID,taskInstanceID);
        		generationID = CommonUtil.addTaskGenerationAudit(auditID,gatheringPeriod.get(0));
        	}
        	else {

        		credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
        		if(fromDate != null && toDate != null) {
        			gatheringPeriod = new ArrayList<Timestamp>(Arrays.asList(fromDate, toDate));
        		}
        		else {
        			gatheringPeriod = getLogGatheringPeriodInfoForToday();
        		}
        	}
        	this.userName = credentialMap.get("userName");
        	this.password = credentialMap.get("password");
        	this.domainName = credentialMap.get("domainName");
        	
          	if(this.serverLogDirPath !=  null)
        	{
          		// A path with a colon is treated as a drive path on the server. For example,
          		// "D:\Logs" on server MX1 becomes "\\?\UNC\MX1\D$\Logs\" on Windows. A path
          		// starting with a backslash only gains a trailing separator. Any other path is
          		// used unchanged.
          		if ((this.serverLogDirPath.contains(":"))) {
          			this.serverLogDirPath = serverLogDirPathPrefix+gatheringServerName+File.separator+this.serverLogDirPath.replace(":", "$")+File.separator;
          		}else if(this.serverLogDirPath.startsWith("\\")) {
          			this.serverLogDirPath = this.serverLogDirPath+ File.separator ;
          		}
          		// The period must hold exactly a start and an end. Any other size throws the
          		// period-information message.
          		if (gatheringPeriod.size()==2) {
        			this.fromDate = gatheringPeriod.get(0);
                	this.toDate = gatheringPeriod.get(1);
                	this.localLogDirPath=new String(currentWorkDir + File.separator+"data"+File.separator+gatheringServerName+File.separator);
                    // The data folder is created first because mkdir creates only the last path
                    // level, and the per-server folder inside it comes next.
                    File currentWorkDirHandle = new File(currentWorkDir + File.separator+"data"+File.separator);
                    if(!currentWorkDirHandle.exists())
                    {
                    	logger.log(Level.CONFIG,Thread.currentThread()+" '"+this.currentWorkDir+"\\Data' Directory Does Not Exists. Creating The Directory...");
                    	currentWorkDirHandle.mkdir();
                    }
                    else
                    {
                    	logger.log(Level.CONFIG,Thread.currentThread()+" '"+this.currentWorkDir+"\\Data' Directory Exists.");
                    }

                    File localLogDirFile = new File(localLogDirPath);
                    if(!localLogDirFile.exists())
                    {
                    	logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Does Not Exists. Creating The Directory...");
                    	localLogDirFile.mkdir();
                    }
                    else
                    {
                    	logger.log(Level.CONFIG,Thread.currentThread()+" "+localLogDirPath+" Exists.");
                    }
                    
                    logger.log(Level.CONFIG,Thread.currentThread()+" Server Log Directory Path : "+this.serverLogDirPath);
                    logger.log(Level.CONFIG,Thread.currentThread()+" Local Log Directory Path : "+this.localLogDirPath);
                    logger.log(Level.CONFIG,Thread.currentThread()+" From Date : "+fromDate.toString());
                    logger.log(Level.CONFIG,Thread.currentThread()+" To Date : "+toDate.toString());
                    
            		// Copies files matching searchPattern within fromDate..toDate into
            		// localLogDirPath. The loop below consumes its copied-file list.
            		LogCopyThread logCopyThread = new LogCopyThread(orgId, gatheringServerID,this.userName,this.password,this.domainName,this.serverLogDirPath,this.localLogDirPath,MsgLogGatheringTask.searchPattern,this.fromDate,this.toDate, false, "MTL");

            		// The choice of aggregator, writer and alerter follows the same Elasticsearch
            		// flag throughout the run.
            		BaseLogAggregator msgLogAggregator = isESEnabled ? ESLogAggregator.getInstance() :
                                                                                    MsgLogAggregator.getLogAggregatorInstnace();
            		
            		// These lists collect the distinct per-date raw table names that actually
            		// received rows. They feed the totals calculation and the traffic alerter.
            		ArrayList<String> rawRcvdTrafTableNameList = new ArrayList<String>();
            		ArrayList<String> rawSentTrafTableNameList = new ArrayList<String>();
            		ArrayList<String> rawSentExtraTrafTableNameList = new ArrayList<String>();
            		 
                    // Log files whose name contains this yyyyMMdd string are marked as today's
                    // files after parsing.
                    String todayDate=TimeUtil.getTodayDate("yyyyMMdd");
                    logger.log(Level.CONFIG,Thread.currentThread()+" todayDate: "+todayDate);
                    // From here the copy thread fills its list concurrently while this thread
                    // drains it.
                    new Thread(logCopyThread).start();
                    
                    // The NDR max id before parsing is the first bound of the range. A second
                    // value is read after the loop, and both go to the alerter.
                    if(!isESEnabled) {
                        ndrMaxId = MsgLogAggregator.getMaxID(MsgLogParser.ndrTrafPrefix);
                        ndrTrafIdRange.add(ndrMaxId);
                    }
                    
                    if(isESEnabled) {
                        try {
                            // A failure to create the org's index is only printed, and parsing
                            // still proceeds.
                            ESLogAggregator.createIndex(orgId);
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    
            		// Exits only once the copy thread reports all files copied and its list is
            		// empty. Until then the loop keeps polling.
            		while(!logCopyThread.getAllLogFilesCopiedFlag() || logCopyThread.getCopiedLogFilesListSize()>0)
            		{
            			
            			logger.log(Level.CONFIG,Thread.currentThread()+" Checking If Any Files Are Available For Parsing..");
            			logCopyThread.checkCopiedLogFilesListSize();
            			if(logCopyThread.getCopiedLogFilesListSize()>0)
            			{
            			    String logFile = ""; 
            			    try {
                        		// Always takes the head of the list, and the head is removed after
                        		// processing, so files are handled in copy order.
                        		logFile = logCopyThread.getCopiedLogFilesListElement(0);
                        		MsgLogParserFactory msgLogParserFactory = new MsgLogParserFactory();
                        		// The parser implementation is chosen by the server version read
                        		// from the Servers row.
                        		MsgLogParser msgLogParser = msgLogParserFactory.getMsgLogParser(serverVersion);
                        		msgLogParser.setLogServerDetails(this.gatheringServerName, gatheringServerID, orgId);
                        		msgLogParser.setLogFileName(logFile);
                        		msgLogParser.parse();
                        		
            					// The returned date string suffixes the raw and unknown table
            					// names, for example rawRcvdTrafPrefix followed by the date
            					// string. The NDR table name is the prefix alone.
            					String dateString = msgLogAggregator.createTables(orgId, gatheringServerID,logFile,msgLogParser.getRawRcvdCount(),msgLogParser.getRawSentCount(),msgLogParser.getRawSentExtraCount(),msgLogParser.getUnknownRcvdCount(),msgLogParser.getUnknownSentCount());
            					String rcvdRawTrafTableName = MsgLogParser.rawRcvdTrafPrefix + dateString;
            					String sentRawTrafTableName = MsgLogParser.rawSentTrafPrefix + dateString;
            					String rawSentExtraTrafTableName = MsgLogParser.rawSentExtraTrafPrefix + dateString;
            					String unknownRcvdTrafTableName = MsgLogParser.unknownRcvdTrafPrefix + dateString;
            					String unknownSentTrafTableName = MsgLogParser.unknownSentTrafPrefix + dateString;
            					String ndrTrafTableName = MsgLogParser.ndrTrafPrefix;

            					// table names used for the totals calculation and the traffic alerts
            					if(!rawRcvdTrafTableNameList.contains(rcvdRawTrafTableName) && msgLogParser.getRawRcvdCount()!=0){
            						rawRcvdTrafTableNameList.add(rcvdRawTrafTableName);
            					}
            					
            					if(!rawSentTrafTableNameList.contains(sentRawTrafTableName) && msgLogParser.getRawSentCount()!=0){
            						rawSentTrafTableNameList.add(sentRawTrafTableName);
            					}
            					if(!rawSentExtraTrafTableNameList.contains(rawSentExtraTrafTableName) && msgLogParser.getRawSentExtraCount()!=0){
            						rawSentExtraTrafTableNameList.add(rawSentExtraTrafTableName);
            					}
            					
            					// These stay null for empty categories, so the finally block drops
            					// only the tables that were created.
            					String tempSentTableName = null;
            					String tempSentExtraTableName = null;
            					String tempRcvdTableName = null;
            					String tempExternalDomainTableName = null;
            					String tempExternalUserTableName = null;

            					// A fresh writer for each file, so no table or file settings carry
            					// over between files.
            					BaseLogWriter msgLogWriter = isESEnabled ? new ESLogWriter() : new MsgLogWriter();
                        		try {
                        		// Each non-empty category gets both its final per-date table and a
                        		// temporary staging table created for this file alone.
                        		if (msgLogParser.getRawRcvdCount() != 0) {
                        			tempRcvdTableName = createRawTempTable("RawRcvdTraf");
                            		msgLogWriter.setRawRcvdTableName(rcvdRawTrafTableName);
                            		msgLogWriter.setTempRawRcvdTableName(tempRcvdTableName);
                        		}
                        		if (msgLogParser.getRawSentCount() != 0) {
                        			tempSentTableName = createRawTempTable("RawSentTraf");
                            		msgLogWriter.setRawSentTableName(sentRawTrafTableName);
                            		msgLogWriter.setTempRawSentTableName(tempSentTableName);
                        		}
                        		if (msgLogParser.getRawSentExtraCount() != 0) {
                        			tempSentExtraTableName = createRawTempTable("RawSentExtraTraf");
                            		msgLogWriter.setRawSentExtraTrafTableName(rawSentExtraTrafTableName);
                            		msgLogWriter.setTempRawSentExtraTrafTableName(tempSentExtraTableName);
                        		}
                        		if (msgLogParser.getExternalDomainCount() != 0) {
                        			tempExternalDomainTableName = createExternalDomainTempTable();
                            		msgLogWriter.setExternalDomainTempTableName(tempExternalDomainTableName);
                        		}
                        		if (msgLogParser.getExternalUserCount() != 0) {
                        			tempExternalUserTableName = createExternalUserTempTable();
                            		msgLogWriter.setExternalUserTempTableName(tempExternalUserTableName);
                        		}

                        		if(msgLogParser.getUnknownRcvdCount() !=0)
                        		{
                        			msgLogWriter.setUnknownRcvdTableName(unknownRcvdTrafTableName);
                        		}
                        		if(msgLogParser.getUnknownSentCount() !=0)
                        		{
                        			msgLogWriter.setUnknownSentTableName(unknownSentTrafTableName);
                        		}
                        		if(msgLogParser.getNdrCount() !=0)
                        		{
                        			msgLogWriter.setNdrTableName(ndrTrafTableName);
                        		}
                        		// The parser's output file names are passed on whatever the counts
                        		// are.
                        		msgLogWriter.setRawRcvdTrafFileName(msgLogParser.getRawRcvdTrafFileName());
                        		msgLogWriter.setRawSentTrafFileName(msgLogParser.getRawSentTrafFileName());
                        		msgLogWriter.setRawSentExtraTrafFileName(msgLogParser.getRawSentExtraTrafFileName());
                        		msgLogWriter.setUnknownRcvdTrafFileName(msgLogParser.getUnknownRcvdTrafFileName());
                        		msgLogWriter.setUnknownSentTrafFileName(msgLogParser.getUnknownSentTrafFileName());
                        		msgLogWriter.setUnknowUserFileName(msgLogParser.getUnknownUsersFileName());
                        		msgLogWriter.setExternalDomainFileName(msgLogParser.getExternalDomainFileName());
                        		msgLogWriter.setExternalUserFileName(msgLogParser.getExternalUserFileName());
                        		msgLogWriter.setNdrTrafFileName(msgLogParser.getNdrTrafFileName());
                        		
                        		if(isESEnabled) {
                        		    msgLogWriter.initializeExchangeObjectMap(orgId, gatheringServerID);
                                    // The indexer name includes this thread's id.
                                    esIndexer=ESDataHandler.getInstance().getCustomESIndexer("EmailTrafficListener" + Thread.currentThread().getId());
                                    msgLogWriter.setEsIndexer(esIndexer);
                        		}
                        		
                        		// Loads the parsed output into the configured tables. The finally
                        		// block drops the temporary tables whether loadDB succeeds or
                        		// throws.
                        		msgLogWriter.loadDB(); 
                        		
                        		} finally {
                        		if(tempSentTableName != null) {
                        			dropTable(tempSentTableName);
                        		}
                        		if(tempSentExtraTableName != null) {
                        			dropTable(tempSentExtraTableName);
                        		}
                        		if(tempRcvdTableName != null) {
                        			dropTable(tempRcvdTableName);
                        		}
                        		if(tempExternalDomainTableName != null) {
                        			dropTable(tempExternalDomainTableName);
                        		}
                        		if(tempExternalUserTableName != null) {
                        			dropTable(tempExternalUserTableName);
                        		}
                        		}
                        		
                        		
                            	// Today's files get status 1, the same code a failed file gets
                            	// below. Older files get status 3.
                            	if(logFile.contains(todayDate)) {
                        			LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, 1);
                        		}
                        		else {
                        			LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, 3);
                        		}
                    		}
                    		catch(Exception e) {
                    		    // A failed file is marked 1 and its message kept, and the loop
                    		    // moves on to the next file.
                    		    LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, 1);
                                e.printStackTrace();
                                tempErrorMessages.add(e.getMessage());
                            }
                    		finally {
                    			// The local copy is deleted whatever the outcome. logFile is taken
                    			// as a name relative to the per-server data folder.
                    			String fileToBeDeleted = currentWorkDir + File.separator+"data"+File.separator+gatheringServerName + File.separator + logFile;
                				File toBeDeletedFile = new File(fileToBeDeleted);
                				toBeDeletedFile.delete();
                    		}
                        	// Runs after success or a caught failure, so one bad file cannot stall
                        	// the loop.
                        	logCopyThread.removeCopiedLogFilesListElement(0);
            			}
            		}
            		// Reports status 0 for the MTL dependency first. A critical copy error below
            		// may then report status 1 with error details.
            		HashMap<String, String> inputs = new HashMap<String, String>();
            		inputs.put("orgId", orgId.toString());
            		inputs.put("serverId", gatheringServerID.toString());
            		inputs.put("moduleName",null);
            		inputs.put("apiName",null);
            		inputs.put("errorCode",null);
            		inputs.put("status", "0");
            		inputs.put("userName", userName);
            		inputs.put("domainName", domainName);
            		DependencyChecker.getInstance().getHandler("MTL",null).updateStatus(inputs);
            		// If getNativeException throws, its critical-error table supplies the module,
            		// API and error code. Status 1 is reported and a module exception is thrown,
            		// which skips the totals, the alerts and the collected-time update.
            		if(logCopyThread.getErrorMessage() != null) {
						tempErrorMessages.add(logCopyThread.getErrorMessage());
						try {
							logCopyThread.getNativeException();
						}
						catch(NativeException ne) {
							Hashtable hash = ne.getCriticalError();
							String moduleName = (String) hash.get("MODULE_NAME");
							String apiName = (String) hash.get("API_NAME");
							String errorCode = (String) hash.get("ERROR_CODE");
							inputs = new HashMap<String, String>();
							inputs.put("orgId", orgId.toString());
							inputs.put("serverId", gatheringServerID.toString());
							inputs.put("moduleName", moduleName);
							inputs.put("apiName", apiName);
							inputs.put("errorCode",errorCode);	
							inputs.put("status", "1");
							inputs.put("userName", userName);
							inputs.put("domainName", domainName);
							DependencyChecker.getInstance().getHandler("MTL",null).updateStatus(inputs);
							ne.printStackTrace();
							throw ModuleExceptionFactory.getException("MTL",moduleName,apiName,errorCode,userName,domainName,orgId,null);
						}
					}
				    // Joins the messages with "; " in set order. For example, {"A","B"} gives "A;
				    // B; " or "B; A; ".
				    if(tempErrorMessages.size()>0) {
                    	errorParsingLogFile = true;
                    	errorMessage = "";
                    	Iterator<String> it = tempErrorMessages.iterator();
    					while(it.hasNext()) {
    						String message = it.next();
    						errorMessage += message+"; ";
    					}
                    }
    				
                    // When a ScheduleInfo row exists for scheduleID, its ORG_ID replaces orgId for
                    // the totals and the collected time.
                    DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
                    if ((scheduleCredentialDataObject != null) && (scheduleCredentialDataObject.size("ScheduleInfo") > 0))
                         {
                        	Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
                        	if(scRow != null)
                        	{
                     			orgId = (Long)scRow.get("ORG_ID");
                        	}
                         }    
                	Date today = new Date();
                    Calendar cal = Calendar.getInstance();
                    // Subtracting the zone and DST offsets shifts the current instant by the local
                    // offset. At UTC+05:30 the offset is 19,800,000 ms, so the timestamp is 5.5
                    // hours earlier. Nanos are zeroed, which keeps whole seconds only.
                    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                    Timestamp currentTime = new Timestamp(today.getTime()-offset);
                    currentTime.setNanos(0);
                    
                    
                    // The NDR max id after parsing closes the range started before the loop.
                    if(!isESEnabled) {
                        ndrMaxId = MsgLogAggregator.getMaxID(MsgLogParser.ndrTrafPrefix);
                        ndrTrafIdRange.add(ndrMaxId);
                    }

                    // Totals, listeners and alerts run only when at least one raw table received
                    // rows in this run.
                    if(rawRcvdTrafTableNameList.size()>0 || rawSentTrafTableNameList.size()>0 || rawSentExtraTrafTableNameList.size()>0) {
                        
                        DLMailReceivedOnListener dlMailReceivedOnListener = new DLMailReceivedOnListener();
                        MailBoxLastMailSentOnListener mbLastMailSentOnListener = new MailBoxLastMailSentOnListener();
                        MbxLastMailReceivedOnListener mbLastMailReceivedListener = new MbxLastMailReceivedOnListener();
                        DLLastMailSentOnListener dlLastMailSentOnListener = new DLLastMailSentOnListener();
                        TrafficAlerter emailTrafficAlerter = isESEnabled ? new ESEmailTrafficAlerter() : new EmailTrafficAlerter();
                        emailTrafficAlerter.setTableNameList(rawRcvdTrafTableNameList, rawSentTrafTableNameList, rawSentExtraTrafTableNameList);
                        
                        // The aggregator feeds each listener and the alerter while it computes
                        // totals. The completion actions and the alerter thread run only after
                        // that, and the org and NDR details are set first.
                        msgLogAggregator.calculateTotals( orgId, gatheringServerID, rawRcvdTrafTableNameList, rawSentTrafTableNameList, rawSentExtraTrafTableNameList,dlMailReceivedOnListener, mbLastMailSentOnListener, mbLastMailReceivedListener, dlLastMailSentOnListener, emailTrafficAlerter);
                        emailTrafficAlerter.setOrgDetails(scheduleID, taskInstanceID, orgId, gatheringServerID); 

                        if(!isESEnabled) {
                            emailTrafficAlerter.setNdrTrafDetails(MsgLogParser.ndrTrafPrefix, ndrTrafIdRange);
                        }
                        
                        dlMailReceivedOnListener.doCompletionAction();
                        mbLastMailSentOnListener.doCompletionAction();
                        mbLastMailReceivedListener.doCompletionAction();
                        dlLastMailSentOnListener.doCompletionAction();
                        emailTrafficAlerter.startThread();
                    }

					// The collected time is updated on every path that reaches here, even when no
					// file yielded rows.
					CommonUtil.setTaskCollectedTime("Message Tracking Logs", orgId, currentTime);
					logger.log(Level.INFO,Thread.currentThread()+" Message Tracking Logs Gathering Task startTrackingLogsGathering Method End for server: "+this.gatheringServerName+" server version - "+this.serverVersion);
            		return;
            	}
        		else
            	{
            		// Reached when the gathering period does not have exactly two entries.
            		throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
            	}
        	}
        	else
        	{
        		// Reached when the server info has no message log path.
        		throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text"));
        	}
        }
        else
        {
        	// Reached when the server id, name, status or org is missing.
        	throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
        }
    }

    /**
     * Builds a uniquely named copy of a traffic table. It fetches the table's create statement
     * from the query generator and replaces every case-insensitive occurrence of the base name.
     * The suffix is currentTimeMillis plus a random integer, added as numbers. For example,
     * 1700000000000 and 42 give "RawSentTraf_1700000000042". The caller is responsible for
     * dropping the table.
     */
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
            String rawSentTrafTableDef = queryGenerator.getCreateTrafTable(tableName);
            tempTableName = tableName+"_"+ (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger());
            // replaceAll also rewrites any other identifier in the definition that contains the
            // base name, so those names get the same suffix.
            String tempTableDef = rawSentTrafTableDef.replaceAll("(?i)"+tableName, tempTableName);
            logger.log(Level.CONFIG,Thread.currentThread()+" temp"+tableName+"Name Table Definition : "+tempTableDef);
        	stmt.executeUpdate(tempTableDef);
        }
        catch(Exception e)
        {
            // Rethrown to the caller. The finally block still closes the statement and connection.
            throw e;
        }
        finally
        {
        	DBUtil.safeClose(stmt, conn);
        }
        return tempTableName;
    }

    /**
     * Creates a staging table with one indexed EXTERNAL_DOMAIN_NAME column of the generator's
     * string type, length 500. The name is "ExternalDomain_temp_" plus the same
     * millisecond-plus-random sum.
     */
    private static String createExternalDomainTempTable() throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        String retVal = "";
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            retVal = "ExternalDomain_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger());
            logger.log(Level.CONFIG,Thread.currentThread()+"External domain temp table name : "+retVal);

        	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        	String query = "create table "+retVal+"(EXTERNAL_DOMAIN_NAME "+queryGenerator.getQuery("StringDataType")+"(500));";
        	stmt.executeUpdate(query);
        	// The index name is derived from the table name, so each temporary table gets a
        	// distinct index name.
        	query = "create index "+retVal+"_Idx on "+retVal+"(EXTERNAL_DOMAIN_NAME)";
        	stmt.executeUpdate(query);
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
        	DBUtil.safeClose(stmt, conn);
        }
        return retVal;
    }

    /**
     * Creates a staging table with one indexed EXTERNAL_USER_EMAIL column, following the same
     * naming and sizing as the external domain table.
     */
    private static String createExternalUserTempTable() throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        String retVal = "";
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            retVal = "ExternalUser_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger());
            logger.log(Level.CONFIG,Thread.currentThread()+"External user temp table name : "+retVal);

        	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        	String query = "create table "+retVal+"(EXTERNAL_USER_EMAIL "+queryGenerator.getQuery("StringDataType")+"(500));";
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
        	DBUtil.safeClose(stmt, conn);
        }
        return retVal;
    }

    /**
     * Drops the named table on its own connection. Any error is rethrown after the statement and
     * connection are closed.
     */
    private static void dropTable(String tableName) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

        	String tempTableDef = "drop table "+tableName;
        	stmt.executeUpdate(tempTableDef);
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
        	DBUtil.safeClose(stmt, conn);
        }
    }

	/**
	 * The thread entry point. It runs the same license, server lookup, admin and gathering steps
	 * as executeTask, but for a given server id and without a task context or audit. Failures are
	 * only logged, not rethrown, and isCompleted is set either way.
	 */
	public void startGathering(Long serverID) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
    	// The server id in the thread name tells concurrent gathering threads apart in logs.
    	setName(getClass().getSimpleName()+"_"+serverID);

        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task executeTask Method Begin... for Server_id->"+serverID);
        try
        {
        	// Stored so that startTrackingLogsGathering, with taskInstanceID null on this path,
        	// looks up gathering info by this server.
        	this.serverID = serverID;
          	if(!LicenseUtil.isLicenseValid() && (MBXLicenseUtil.getManagedMailboxCount(null)>25)) 
        	{
        		logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox");
        		MBXLicenseUtil.applyNewLicense();
        		logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task - License Expired,Managing 25 Free Mailbox end");
        	}
        	
        	Persistence persistence=CommonUtil.getPersistence();
        	
        	DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,QueryConstants.EQUAL));
        	Iterator<Row> serversRows = serversDataObject.getRows("Servers");
        	if(serversRows.hasNext()) {
        		Row tempRow = serversRows.next();
        		gatheringServerName = (String)tempRow.get("SERVER_NAME");
        		serverVersion = (String)tempRow.get("SERVER_VERSION");
        	}
            
            Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
        	if(!isAdminEnabled){
        	  	throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen"));
        	}
        	
        	errorParsingLogFile = false;
        	startTrackingLogsGathering();
        	
        	if(this.errorParsingLogFile) {
                logger.log(Level.INFO,Thread.currentThread()+" Error while running the tracking log gathering:"+this.errorMessage);
                // Applies the same 490-plus-"..." trimming as executeTask, so the logged exception
                // message stays short.
                if(this.errorMessage.length()>500) {
            		this.errorMessage = this.errorMessage.substring(0, 490)+"...";
            	}
                String tempErrorMessage = this.errorMessage;
                errorParsingLogFile = false;
                this.errorMessage = null;
                throw new Exception(tempErrorMessage);
			}
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String message=e.getMessage();
            logger.log(Level.INFO,Thread.currentThread()+" Message Tracking Logs Gathering Task Failed With Message->"+message);
        }
        finally
        {
            // Set in finally, so pollers see completion after both success and failure.
            isCompleted = true;
           
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task executeTask Method End...");
	
	}
	
	/**
	 * Logs the status on every call, then returns the volatile flag.
	 */
	public boolean isCompleted() {
		logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Logs Gathering Task Completion status for server->"+this.serverID+" is->"+isCompleted);
		return isCompleted;
	}
	
	/**
	 * Start and end are taken from the same calendar instant, so both entries are equal. With a
	 * positive default offset, midnight is taken in GMT. Otherwise local midnight is used and
	 * formatted in GMT, so at UTC-05:00 it reads 05:00:00.
	 */
	private ArrayList<Timestamp> getLogGatheringPeriodInfoForToday(){
		Timestamp fromDate = null;
        Timestamp toDate = null;
        ArrayList<Timestamp> gatheringPeriodList= new ArrayList();
        // The text formatted in GMT is parsed back by Timestamp.valueOf in the JVM default zone,
        // so the wall-clock reading is kept rather than the instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Calendar calendar = null;
		// The offset includes DST at the current moment. Zero takes the else branch, which in a
		// GMT default zone gives the same midnight.
		if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
		} else {
			calendar = Calendar.getInstance();
		}
		// start of the current day
		calendar.set(Calendar.HOUR_OF_DAY, 0); 
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		fromDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));
		toDate = Timestamp.valueOf(simpleDateFormat.format(calendar.getTime()));
		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);
		
		return gatheringPeriodList;
	}
}
