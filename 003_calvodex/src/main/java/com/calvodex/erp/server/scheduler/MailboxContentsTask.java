/*
 * Scheduled task that gathers message contents from a set of Exchange mailboxes for one task
 * instance, filtered by the keyword settings of its schedule. executeTask copies the IDs from the
 * TaskContext, checks the license, resolves the gathering server name and registers the instance
 * with ContentUtil; it then calls startMailboxContentsGathering and unregisters the instance
 * afterwards. startMailboxContentsGathering fills the connection fields, builds the mailbox list
 * from the ContentSources rows, loads the keyword filters and passes everything to
 * MailboxContents.gatherMailboxContents before recording the collected time. It depends on
 * scheduleID, taskInstanceID and gatheringServerName having been set by executeTask first. Any
 * failure becomes the audit status message and a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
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
import com.calvodex.erp.server.gathering.mapi.MailboxContents;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.SchedulerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>com.calvodex.erp.server.scheduler.MailboxContentsTask.java</code>
 *
 * This core file is to perform task (Scheduling) of Mailbox Contents.
 */
public class MailboxContentsTask implements Task{
	
	/**
	 * Looked up once in the constructor and used for every table read in both methods.
	 */
	private Persistence persistence                         = null;
	
	/**
	 * The three IDs are copied from the TaskContext at the start of executeTask, and the later
	 * queries are keyed on them.
	 */
	private Long scheduleID 								= null;
	private Long taskID 									= null;
	private Long taskInstanceID 							= null;	
	/**
	 * Credential fields are filled from SchedulerUtil.getCredentialsMap for the schedule.
	 */
	private String userName 								= null;
    private String password 								= null;	
    private String domainName								= null;	    
    /**
     * Server and mailbox fields are filled from the MAPI profile data looked up by domain and user
     * name.
     */
    private String serverName 								= null;
    private String mailboxEmail 							= null;		    
    /**
     * Parsed with Integer.parseInt, so a non-numeric profile value throws NumberFormatException
     * and fails the run.
     */
    private int serverVersion;
    private List<String> clientAccessServers				= null;
    private String serverDN 								= null;
    /**
     * Holds one legacy Exchange DN per selected mailbox, sized exactly to the number of rows found
     * by the branch matching the source type.
     */
    private String[] mailboxes 								= null;
	/**
	 * Set from the Servers table in executeTask; if no Servers row matches, it stays null and
	 * startMailboxContentsGathering rejects the run.
	 */
	private String gatheringServerName 						= null;	
	private String messageSubjectKeywords 					= null;
	private String messageBodyKeywords 						= null;
	private String attachmentFileNameKeywords 				= null;
	private String attachmentFileExtensionKeywords 			= null;
	private String attachmentFileSizeRelation 				= null;
	/**
	 * Stored in bytes: a configured value of 5 becomes 5 * 1024 * 1024 = 5242880.
	 */
	private long attachmentFileSizeKeyword 					= 0;
	/**
	 * The flags default to false, so without a ContentKeywords row for the schedule every filter
	 * is passed as disabled.
	 */
	private boolean messageSubjectKeywordsFlag 				= false;
	private boolean messageBodyKeywordsFlag 				= false;
	private boolean attachmentFileNameKeywordsFlag 			= false;
	private boolean attachmentFileExtensionKeywordsFlag 	= false;
	private boolean attachmentFileSizeKeywordFlag 			= false;
	
	private static Logger logger 							= Logger.getLogger("GatheringLogger");
	/**
	 * Static bundle that supplies the localized messages used for the audit status and the thrown
	 * exceptions.
	 */
	private static ResourceBundle rb 						= ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * Constructor. Get's the persistence class instance.
	 */
	public MailboxContentsTask() throws Exception {
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - Constructor Begin...");
		try {
			// A lookup failure is rethrown, so the task object cannot be created without a
			// Persistence instance.
			this.persistence = (Persistence) BeanUtil.lookup("Persistence");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - Constructor End...");
	}
	
	/**
	 * Stops task on demand
	 */
	public void stopTask() throws TaskExecutionException {
		// Only logs the stop request; nothing here signals the gathering that is in progress.
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - Stopped");
	}
	
	/**
	 * This method is used to return the corresponding task name
	 * 
	 * @return java.lang.String
	 */
	public String tostring() {
		// The same literal is used as the task key when the collected time is recorded in
		// startMailboxContentsGathering.
		return "Mailbox Content";
	}
	
	@Override
	public String toString() {
		return tostring();
	}
	
	/**
	 * Executes the task
	 * 
	 * @param taskContext
	 * @return void
	 */	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - executeTask Method Begin...");		
		
		// These IDs must be set before any lookup below, since every query and the ContentUtil
		// registration use them.
		scheduleID 		= taskContext.getScheduleID() ;
		taskID 			= taskContext.getTaskID() ;
		taskInstanceID 	= taskContext.getID();
		
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Properties Gathering Task - The Schedule ID : " + scheduleID);
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Properties Gathering Task - The Task ID     : " + taskID);
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Properties Gathering Task - The Instance ID : " + taskInstanceID);
		
		DataObject selectedServerDNDataObject 	= null;					
		Row tempRow								= null;
		Long serverID 							= null;
		DataObject serversDataObject 			= null;
		Iterator<?> serversRows 					= null;
		
		try {
			// The license is checked first; when it is invalid, all schedules are disabled and the
			// run fails with the license message.
			if(!LicenseUtil.isLicenseValid()) 
			{	
				SchedulerUtil.disableAllSchedules();
				throw new Exception(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"));
			}	
			
			// The GatheringServers row for this instance supplies the server ID used to look up
			// the server name.
			selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),this.taskInstanceID,QueryConstants.EQUAL));
			tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			serverID = (Long) tempRow.get("SERVER_ID");
			
			serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers","SERVER_ID"), serverID, QueryConstants.EQUAL));
			serversRows = serversDataObject.getRows("Servers");
			
			// Only the first matching Servers row is used.
			if(serversRows.hasNext()) 
			{
				tempRow = (Row) serversRows.next();
				this.gatheringServerName = (String) tempRow.get("SERVER_NAME");
			}
			
			ContentUtil contentUtil = ContentUtil.getContentUtilInstance();
			// Registration takes the schedule ID, the instance ID and the actual schedule time; a
			// false result aborts the run before any gathering starts.
			boolean proccedWithExecution = contentUtil.addMailboxTaskInstance(scheduleID, taskInstanceID, taskContext.getActualScheduleTime());
			
			if(!proccedWithExecution) {
				throw new Exception(rb.getString("erp.admin.taskScheduling.mailbox_content_already_running_text"));
			}
			// The finally block unregisters the instance whether gathering succeeds or throws,
			// once registration has succeeded.
			try 
			{
				startMailboxContentsGathering();
			} 			
			catch(Exception ex) 
			{				
				throw ex;			
			} 			
			finally 
			{
				contentUtil.removeMailboxTaskInstance(taskInstanceID);				
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A null message is replaced with the generic failure text, and the server name is
			// prefixed when known, for example "SRV1 -> " followed by the message.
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
			else 
			{
				if(gatheringServerName != null) 
				{
					taskContext.setAuditStatusMessage(gatheringServerName + " -> " + e.getMessage());
				} 
				else 
				{
					taskContext.setAuditStatusMessage(e.getMessage());
				}
			}
			// Rethrown with the original message so the scheduler marks the run failed.
			throw new TaskExecutionException(e.getMessage());
		}
		
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - executeTask Method End...");
	}
	
	/**
	 * Method to retrieve the corresponding task instance details and gather the mailbox contents
	 * 
	 * @return void
	 */	
	public void startMailboxContentsGathering() throws Exception {
		
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - populateTaskInputFields Method Begin...");
	
		// All six values must be non-null, including the server name set earlier in executeTask;
		// otherwise the else branch at the end throws.
		HashMap taskInstanceServerInfo = new SchedulerUtil().getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long) taskInstanceServerInfo.get("SERVER_ID");
		this.serverDN = (String) taskInstanceServerInfo.get("SERVER_LEGACY_EXCH_DN");
		String serverStatus = (String) taskInstanceServerInfo.get("STATUS");
		String tempServerVersion = (String) taskInstanceServerInfo.get("SERVER_VERSION");
		Boolean hasPublicStores = (Boolean) taskInstanceServerInfo.get("HAS_PUBLIC_FOLDER");
			
		if(gatheringServerID != null && this.gatheringServerName != null && this.serverDN != null && serverStatus != null && tempServerVersion != null && hasPublicStores != null)
		{						
			// Compared case-insensitively, so any spelling of "Unmanaged" stops the run.
			if(serverStatus.equalsIgnoreCase("Unmanaged")) 
			{
				throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
			}
			Hashtable<String,String> credentialMap = SchedulerUtil.getCredentialsMap(this.scheduleID);
			userName = credentialMap.get("userName");
			password = credentialMap.get("password");
			domainName = credentialMap.get("domainName");
			
			Map<String, Object> mapiProfileData = SchedulerUtil.getMapiProfileData(domainName, userName);
			this.mailboxEmail = (String) mapiProfileData.get("mailboxEmail");
			this.serverName = (String) mapiProfileData.get("serverName");
			this.serverVersion = Integer.parseInt((String) mapiProfileData.get("serverVersion"));
			this.clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
			
			DataObject contentGatheirngSourcesDataObject = persistence.get("ContentSources", new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"),this.taskInstanceID, QueryConstants.EQUAL));
			Iterator<?> contentGatheringSourcesRows = contentGatheirngSourcesDataObject.getRows("ContentSources");
			Row contentGatheringSourcesRow = null;
			String dataSourceType = "";
			// Only the first ContentSources row decides which branch builds the mailbox list; with
			// no rows the type stays empty and matches no branch.
			if(contentGatheringSourcesRows.hasNext()) {
				contentGatheringSourcesRow = (Row) contentGatheringSourcesRows.next();
				dataSourceType = (String)contentGatheringSourcesRow.get("SOURCE_TYPE");				
			}
			contentGatheringSourcesRows = contentGatheirngSourcesDataObject.getRows("ContentSources");
		
			// Explicit mailbox selection: each ContentSources SOURCE_ID is matched against
			// Mailbox.MAILBOX_ID.
			if(dataSourceType.equalsIgnoreCase("mailboxes")){
				SelectQuery sq = new SelectQueryImpl(new Table("Mailbox"));
				Column col = Column.getColumn("Mailbox", "*");
				sq.addSelectColumn(col);
				Join join = new Join(new Table("Mailbox"),new Table("ContentSources"),new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),Column.getColumn("ContentSources","SOURCE_ID"),QueryConstants.EQUAL),Join.INNER_JOIN);
				sq.addJoin(join);
				Criteria criteria = new Criteria(Column.getColumn("ContentSources","INSTANCE_ID"),this.taskInstanceID,QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				DataObject selectedMailboxFiltersDataObject = persistence.get(sq);
				// The array length equals the number of Mailbox rows returned, so the index never
				// runs past it.
				this.mailboxes = new String[selectedMailboxFiltersDataObject.size("Mailbox")];
				Iterator<?> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox");
				int i=0;
				while(rowIterator.hasNext()){
					Row row = (Row) rowIterator.next();	
					this.mailboxes[i++] = (String) row.get("LEGACY_EXCHANGE_DN");
				}
			}else if(dataSourceType.equalsIgnoreCase("mailboxstores")){
				SelectQuery sq = new SelectQueryImpl(new Table("Mailbox"));
				Column col = Column.getColumn("Mailbox", "*");
				sq.addSelectColumn(col);
				Join join = new Join(new Table("Mailbox"),new Table("ContentSources"),new Criteria(Column.getColumn("Mailbox","PRIVATE_STORE_ID"),Column.getColumn("ContentSources","SOURCE_ID"),QueryConstants.EQUAL),Join.INNER_JOIN);
				sq.addJoin(join);
				Criteria criteria = new Criteria(Column.getColumn("ContentSources","INSTANCE_ID"),this.taskInstanceID,QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				DataObject selectedMailboxFiltersDataObject = persistence.get(sq);
				this.mailboxes = new String[selectedMailboxFiltersDataObject.size("Mailbox")];
				Iterator<?> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox");
				int i=0;
				while(rowIterator.hasNext()){
					Row row = (Row) rowIterator.next();	
					this.mailboxes[i++] = (String) row.get("LEGACY_EXCHANGE_DN");
				}
			}else if(dataSourceType.equalsIgnoreCase("organizationalunits")){
				Connection conn = RelationalAPI.getInstance().getConnection();
				// A scroll-insensitive statement is needed so the result set can jump to the last
				// row to be counted and then be rewound.
				Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				try {
					ResultSet rs = stmt.executeQuery("select a.legacy_exchange_dn from mailbox a "
							+ "inner join organizationalunits b on (a.canonical_name like CONCAT(b.canonical_name,'%')) "
							+ "inner join ContentSources c on b.ou_id=c.source_id where c.instance_id="+this.taskInstanceID);
					// The row number at the last row gives the count, for example 12 rows give 12
					// and an empty result gives 0, before rewinding for the fill loop.
					rs.last();
					int resultSetSize =  rs.getRow();
					rs.beforeFirst();
					this.mailboxes = new String[resultSetSize];
					int i = 0;
					while(rs.next()){
						this.mailboxes[i++] = rs.getString(1);
					}
				} catch(Exception ex) {
					throw ex;
				} finally {
					// The statement and the connection are closed in finally, so they are released
					// on success and on failure.
					if(stmt != null) {
						stmt.close();
					}
					if(conn != null) {
						conn.close();
					}
				}
			}
			
			// Logs each selected DN at CONFIG level before gathering.
			for(int i=0;i<this.mailboxes.length;i++){
				logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Selected : " + this.mailboxes[i]);
			}
			
			// Keywords are looked up by schedule ID rather than instance ID, and only the first
			// row is used.
			DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"),this.scheduleID, QueryConstants.EQUAL));
			Row contentGatheringKeywordsRow = null;
			if(contentGatheringKeywordsDataObject.size("ContentKeywords")>0)
				contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
	
			if(contentGatheringKeywordsRow != null) {
				this.messageSubjectKeywords = (String) contentGatheringKeywordsRow.get("SUBJECT_KEYWORD");
				// Each pair of backslashes is collapsed into one, so a stored a\\b becomes a\b.
				this.messageSubjectKeywords = this.messageSubjectKeywords.replace("\\\\","\\");
				this.messageBodyKeywords = (String) contentGatheringKeywordsRow.get("BODY_KEYWORD");
				this.messageBodyKeywords = this.messageBodyKeywords.replace("\\\\","\\");
				this.attachmentFileNameKeywords = (String) contentGatheringKeywordsRow.get("ATTACH_FILE_NAME_KEY");
				this.attachmentFileExtensionKeywords = (String) contentGatheringKeywordsRow.get("ATTACH_FILE_EXTN_KEY");
				this.attachmentFileSizeRelation = (String) contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_REL");
				// Converts the configured megabytes to bytes.
				this.attachmentFileSizeKeyword = (Long) contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_KEY")*1024*1024;
				this.messageSubjectKeywordsFlag = (Boolean) contentGatheringKeywordsRow.get("SUBJECT_KEYWORD_FLAG");
				this.messageBodyKeywordsFlag = (Boolean) contentGatheringKeywordsRow.get("BODY_KEYWORD_FLAG");
				this.attachmentFileNameKeywordsFlag = (Boolean) contentGatheringKeywordsRow.get("ATTACH_FILE_NAME_KEY_FLAG");
				this.attachmentFileExtensionKeywordsFlag = (Boolean) contentGatheringKeywordsRow.get("ATTACH_FILE_EXTN_KEY_FLAG");
				this.attachmentFileSizeKeywordFlag = (Boolean) contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_KEY_FLAG");
			}	

			EmpUtil empUtil = null;
			empUtil = EmpUtil.getInstance();
			
			// Hands over the server, mailbox list, credentials, profile data, the NT service flag
			// from EmpUtil and each filter with its enable flag.
			MailboxContents.gatherMailboxContents(this.serverDN, 
					this.mailboxes,
					this.serverName, 
					this.mailboxEmail, 
					this.domainName,
					this.userName, 
					this.password,
					this.serverVersion,
					this.clientAccessServers,
					empUtil.getNTServiceInstalledFlag(),
					this.messageSubjectKeywordsFlag,
					this.messageSubjectKeywords,
					this.messageBodyKeywordsFlag,
					this.messageBodyKeywords,
					this.attachmentFileNameKeywordsFlag,
					this.attachmentFileNameKeywords,
					this.attachmentFileExtensionKeywordsFlag,
					this.attachmentFileExtensionKeywords,
					this.attachmentFileSizeKeywordFlag,
					this.attachmentFileSizeRelation,
					this.attachmentFileSizeKeyword,
					null, "MailboxMessage", null, null, null);
			
			Long orgID = null;
			// The organization ID comes from ScheduleInfo and stays null when no row exists for
			// the schedule.
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),this.scheduleID,QueryConstants.EQUAL));
			if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0) {
				Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
				if(scRow != null) {
					orgID = (Long)scRow.get("ORG_ID");
				}		
			}
			
			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			// The zone and daylight-saving offsets are subtracted from the local time, so at
			// UTC+5:30 with no DST, 19800000 ms are removed.
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			Timestamp currentTime = new Timestamp(today.getTime() - offset);
			// Clearing the nanos drops the sub-second part of the timestamp.
			currentTime.setNanos(0);
				
			// Records the collected time under the task name for the organization.
			CommonUtil.setTaskCollectedTime("Mailbox Content", orgID, currentTime);
			
		} else {
			// Reached when any of the six server values checked above is null.
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}	
		logger.log(Level.CONFIG,  Thread.currentThread() + " Mailbox Content Gathering Task - populateTaskInputFields Method End...");
	}	
}
