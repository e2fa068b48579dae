/*
 * Runs one scheduled gathering of public folder message contents and records when it finished. The
 * constructor looks up the persistence service. executeTask then stores the schedule, task and
 * instance IDs in fields, checks the license and registers the instance with ContentUtil. Only
 * after that does it call startPublicFolderContentGathering, which reads those IDs. That method
 * loads credentials, mail server profile, folder paths and keyword filters into fields and passes
 * them all to PublicFolderContents. Any failure becomes the audit status message and is rethrown
 * as a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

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
import com.calvodex.erp.server.gathering.mapi.PublicFolderContents;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.SchedulerUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task executed when the public folder contents gathering task has to be fired
 */
public class PublicFolderContentsTask implements Task{

	/**
	 * Filled from the schedule's credential map at the start of each gathering run.
	 */
	private String userName;
	private String password;
	private String domainName;
	private String serverName;
	private String mailboxEmail;
	/**
	 * Parsed from the string held in the MAPI profile map, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private int serverVersion;
	private List<String> clientAccessServers;
	/**
	 * Sized to the number of PublicFolderProperties rows joined to this task instance, one path
	 * per row in iteration order.
	 */
	private String[] publicFolderPaths;

	private String messageSubjectKeywords;
	private String messageBodyKeywords;
	private String attachmentFileNameKeywords;
	private String attachmentFileExtensionKeywords;
	private String attachmentFileSizeRelation;
	/**
	 * Held in bytes. The stored value is in megabytes, so a stored 5 becomes 5 * 1024 * 1024 =
	 * 5,242,880.
	 */
	private long   attachmentFileSizeKeyword;

	/**
	 * These flags and the keyword fields above are never reset. Without a ContentKeywords row they
	 * keep their defaults (false, null, 0), or whatever an earlier run on this same object set.
	 */
	private boolean messageSubjectKeywordsFlag;
	private boolean messageBodyKeywordsFlag;
	private boolean attachmentFileNameKeywordsFlag;
	private boolean attachmentFileExtensionKeywordsFlag;
	private boolean attachmentFileSizeKeywordFlag;

	/**
	 * Looked up once in the constructor and reused for every query in a run.
	 */
	private Persistence persistence;

	/**
	 * Set at the start of executeTask; startPublicFolderContentGathering reads them, so it needs
	 * executeTask to have run first.
	 */
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;

	private static Logger logger = Logger.getLogger("GatheringLogger");

	private static ResourceBundle rb       = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * If the persistence lookup fails, the stack trace is printed and the exception propagates, so
	 * no task object is built.
	 */
	public PublicFolderContentsTask() throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - Constructor Begin...");
		try{
			persistence = (Persistence)BeanUtil.lookup("Persistence");
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException{
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - Stopped");
	}

	/**
	 * Supplies the fixed label that toString returns.
	 */
	public String tostring(){
		return new String("Public Folder Contents Gathering Task");
	}

	@Override
	public String toString(){
		return tostring();
	}

	/**
	 * All failures, including the license and registration checks, end up in the outer catch.
	 * There the audit message is set before rethrowing.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException{

		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - executeTask Method Begin...");		
		scheduleID   = taskContext.getScheduleID();
		taskID        = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - The Instance ID : "+taskInstanceID);

		try{
			// An invalid license disables every schedule before this run aborts, so later runs are
			// not fired either.
			if (!LicenseUtil.isLicenseValid()){
				SchedulerUtil.disableAllSchedules();
				throw new Exception(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"));
			}

			// The instance is registered with its schedule and actual fire time. A false result
			// rejects the run with the already-running message, and gathering never starts.
			if (!ContentUtil.getContentUtilInstance().addPublicFolderTaskInstance(scheduleID, taskInstanceID, taskContext.getActualScheduleTime())){
				throw new Exception(rb.getString("erp.admin.taskScheduling.public_folder_content_already_running_text"));
			}
			// The finally block unregisters this instance whether gathering succeeds or throws.
			// Without it, the registration made above would outlive the run.
			try{
				startPublicFolderContentGathering();
			} catch (Exception e){
				throw e;
			} finally{
				ContentUtil.getContentUtilInstance().removePublicFolderTaskInstance(taskInstanceID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null exception message falls back to the generic gathering-failed text for the
			// audit status. The rethrown exception still carries the original message.
			String message = e.getMessage();
			if (message == null)
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			else
				taskContext.setAuditStatusMessage(e.getMessage());
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - executeTask Method End...");
	}

	public void startPublicFolderContentGathering() throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - startPublicFolderContentGathering Method Begin...");

		// Credentials are keyed by schedule, so every instance of one schedule gathers with the
		// same account.
		Hashtable<String, String> credentialMap = SchedulerUtil.getCredentialsMap(scheduleID);
		userName        = credentialMap.get("userName");
		password        = credentialMap.get("password");
		domainName   =  credentialMap.get("domainName");

		// The profile is looked up by domain and user name, so it depends on the credentials read
		// just above.
		Map<String,Object> mapiProfileData = SchedulerUtil.getMapiProfileData(domainName, userName);
		mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
		serverName = (String)mapiProfileData.get("serverName");
		serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));
		clientAccessServers = (List<String>)mapiProfileData.get("clientAccessServerList");

		// Selects every column of PublicFolderProperties, inner-joined to ContentSources where the
		// folder ID equals the source ID. Only sources tied to this task instance are kept.
		SelectQuery sq = new SelectQueryImpl(new Table("PublicFolderProperties"));
		Column col = new Column("PublicFolderProperties", "*");
		sq.addSelectColumn(col);
		Join join = new Join(new Table("PublicFolderProperties"), new Table("ContentSources"), new Criteria(Column.getColumn("PublicFolderProperties","PUBLIC_FOLDER_ID") , Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
		sq.addJoin(join);
		Criteria instanceCriteria=new Criteria(Column.getColumn("ContentSources","INSTANCE_ID"),taskInstanceID,QueryConstants.EQUAL);
		sq.setCriteria(instanceCriteria);
		DataObject dataObject = persistence.get(sq);
		Iterator<Row> rowIterator = dataObject.getRows("PublicFolderProperties");
		
		// With zero matching rows the run stops here. The outer catch in executeTask then turns
		// this message into the audit status.
		if (dataObject.size("PublicFolderProperties") > 0){
			publicFolderPaths = new String[dataObject.size("PublicFolderProperties")];
			Row row = null;
			int i = 0;
			while (rowIterator.hasNext()){
				row = rowIterator.next();
				publicFolderPaths[i++] = (String)row.get("FOLDER_PATH");
			}
		} else{
			throw new TaskExecutionException("Either No Public Folder Details Exists In Database or Unable To Get Public Folder Details From DataBase");
		}

		// Keyword filters are stored per schedule; only the first matching row is used.
		DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		Row contentGatheringKeywordsRow = null;

		if (contentGatheringKeywordsDataObject.size("ContentKeywords") > 0){
			contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
		}
		if(contentGatheringKeywordsRow != null){
			messageSubjectKeywords          = (String)contentGatheringKeywordsRow.get("SUBJECT_KEYWORD");
			messageBodyKeywords             = (String)contentGatheringKeywordsRow.get("BODY_KEYWORD");
			attachmentFileNameKeywords      = (String)contentGatheringKeywordsRow.get("ATTACH_FILE_NAME_KEY");
			attachmentFileExtensionKeywords = (String)contentGatheringKeywordsRow.get("ATTACH_FILE_EXTN_KEY");
			attachmentFileSizeRelation      = (String)contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_REL");
			// The casts unbox Long and Boolean values, so each of these columns must be non-null
			// for the assignments to succeed.
			attachmentFileSizeKeyword       = (Long)contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_KEY") * 1024 * 1024;

			messageSubjectKeywordsFlag          = (Boolean)contentGatheringKeywordsRow.get("SUBJECT_KEYWORD_FLAG");
			messageBodyKeywordsFlag             = (Boolean)contentGatheringKeywordsRow.get("BODY_KEYWORD_FLAG");
			attachmentFileNameKeywordsFlag      = (Boolean)contentGatheringKeywordsRow.get("ATTACH_FILE_NAME_KEY_FLAG");
			attachmentFileExtensionKeywordsFlag = (Boolean)contentGatheringKeywordsRow.get("ATTACH_FILE_EXTN_KEY_FLAG");
			attachmentFileSizeKeywordFlag       = (Boolean)contentGatheringKeywordsRow.get("ATTACH_FILE_SIZE_KEY_FLAG");
		}

		EmpUtil empUtil = EmpUtil.getInstance();
		PublicFolderContents pfc = new PublicFolderContents();
		// Passes every field filled above, plus the service-installed flag from EmpUtil, in one
		// call that does the actual gathering.
		pfc.gatherPublicFolderContents(publicFolderPaths, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, empUtil.getNTServiceInstalledFlag(), messageSubjectKeywordsFlag, messageSubjectKeywords, messageBodyKeywordsFlag , messageBodyKeywords, attachmentFileNameKeywordsFlag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsFlag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordFlag, attachmentFileSizeRelation, attachmentFileSizeKeyword, "PublicFolderMessage", null, null);

		Long orgID = null;
		// orgID stays null when the schedule has no ScheduleInfo row, and that null is passed on
		// when recording the collected time.
		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0){
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			if(scRow != null)
				orgID = (Long)scRow.get("ORG_ID");
		}

		// Subtracting the zone and daylight offsets shifts local time to UTC. At UTC+05:30 with no
		// daylight saving, the offset is 19,800,000 ms, so 10:00 local is stored as 04:30.
		java.util.Date today = new java.util.Date();
		Calendar cal = Calendar.getInstance();
		int offset =  cal.get(cal.ZONE_OFFSET) + cal.get(cal.DST_OFFSET);
		Timestamp currentTime = new Timestamp(today.getTime() - offset);
		// Clears the fractional seconds so the stored time has whole-second precision.
		currentTime.setNanos(0);
		CommonUtil.setTaskCollectedTime("Public Folder Content", orgID, currentTime);

		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Contents Gathering Task - startPublicFolderContentGathering Method End...");
	}
}
