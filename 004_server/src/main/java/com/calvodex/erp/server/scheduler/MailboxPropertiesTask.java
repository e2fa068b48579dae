/*
 * Runs one scheduled collection of mailbox account properties and sizes for the gathering server
 * of a task instance. executeTask applies the free-license fallback, resolves the server name,
 * rejects disabled servers and reads the organisation from ScheduleInfo before calling
 * startMailboxPropertiesGathering. That method relies on executeTask having set
 * gatheringServerName and orgID. It validates the server info and starts a mailbox-size listener
 * and an archive-size listener, then waits for both. After that it copies archive sizes into
 * today's daily rows, fires default size monitors on the first collection, stamps the collected
 * time and runs a dependency check. Errors become the audit status and a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.datalisteners.ArchiveMailboxSizeListener;
import com.calvodex.erp.server.datalisteners.MailboxSizeListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.TimeUtil;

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
 * Task to gather mailbox detail information.
 **/
public class MailboxPropertiesTask implements Task{

	private Persistence persistence;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	private Long orgID;
	private String serverDN;
	private String gatheringServerName;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Constructor
	 * @throws Exception 
	 */
	public MailboxPropertiesTask() throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Constructor Begin...");
		try{
			// The Persistence bean is resolved once per instance. A lookup failure is rethrown, so
			// the task object is never built without it.
			persistence = (Persistence) BeanUtil.lookup("Persistence");
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Constructor End...");
	}
	public void stopTask()throws TaskExecutionException{
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Stopped");
	}
	public String tostring(){
		return new String("Mailbox Properties Gathering Task");
	}
	/**
	 * Delegates to tostring so both spellings return the same fixed label.
	 */
	@Override
	public String toString(){
		return tostring();
	}

	/**
	 * Time scheduled function.
	 * @param taskContext
	 * @throws TaskExecutionException
	 */
	public void executeTask(TaskContext taskContext)throws TaskExecutionException{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - executeTask Method Begin...");

		//Delete the schedule from the waiting queue
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());

		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();

		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Schedule ID : "+this.scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Task ID     : "+this.taskID);
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Instance ID : "+this.taskInstanceID);

		try{
			if(!LicenseUtil.isLicenseValid())
			{

				// Exchange and Office 365 managed mailbox counts are summed against the 25-mailbox
				// free limit. For example, 20 + 10 = 30 exceeds it and triggers applyNewLicense.
				if((MBXLicenseUtil.getManagedMailboxCount(null)+O365LicenseUtil.getManagedMailboxCount(null))>25)
				{
					logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Content Gathering Task - License Expired,Managing 25 Free Mailbox");
					MBXLicenseUtil.applyNewLicense();
					logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Content Gathering Task - License Expired,Managing 25 Free Mailbox end");

				}
			}
			// gatheringServerName is set only when a Servers row exists.
			// startMailboxPropertiesGathering throws if it is still null.
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), this.taskInstanceID, QueryConstants.EQUAL));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			Long serverID = (Long)tempRow.get("SERVER_ID");

			DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverID, QueryConstants.EQUAL));
			Iterator serversRows = serversDataObject.getRows("Servers");
			if(serversRows.hasNext()){
				tempRow = (Row)serversRows.next();
				this.gatheringServerName = (String)tempRow.get("SERVER_NAME");
			}
			/*
			 *  checking  for the erpagentserver  adminStatus
			 *  particularly the selected erpagentserver should have "Manage" status
			 *  other than this should through the exception.
			 */
			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			if(isAdminEnabled == false)
			{
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen")); 
			}

			/**
			 * setting and checking the orgID for the schedule
			 */
			DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), this.scheduleID, QueryConstants.EQUAL));
			// orgID stays unchanged when the schedule has no ScheduleInfo row. A null orgID then
			// reaches the finally block and the gathering calls.
			if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
			{
				Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
				if(scRow != null)
				{
					this.orgID = (Long)scRow.get("ORG_ID");
				}
			}
			startMailboxPropertiesGathering(); 
		}catch(Exception e){
			e.printStackTrace();
			String message = e.getMessage();
			if(message == null)
			{
				if(gatheringServerName != null)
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
				if(gatheringServerName != null)
				{
					taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+e.getMessage());
				}
				else
				{
					taskContext.setAuditStatusMessage(e.getMessage());
				}
			}
			throw new TaskExecutionException(e.getMessage());
		}finally{
			// Runs on success and failure, recording the instant-task status under "Mailbox
			// Account Properties".
			ScheduleUtil.updateInstantTaskStatus(this.orgID, this.taskInstanceID, "Mailbox Account Properties");
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - executeTask Method End...");
	}

	/**
	 * this method initiates Mailbox Information Gathering
	 */
	public void startMailboxPropertiesGathering() throws Exception{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - populateTaskInputFields Method Begin...");
		/**
		 * getting parameters from gathering servers from which this method trigger the mbx details gathering.
		 */
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
		this.serverDN = (String) taskInstanceServerInfo .get("SERVER_LEGACY_EXCH_DN");
		String serverStatus = (String) taskInstanceServerInfo.get("STATUS");
		String tempServerVersion = (String) taskInstanceServerInfo.get("SERVER_VERSION");
		Boolean hasPublicStores = (Boolean) taskInstanceServerInfo .get("HAS_PUBLIC_FOLDER");
		/**
		 * checking whether the details retrieved for gathering servers or not. 
		 */
		if(  gatheringServerID == null || this.gatheringServerName == null || this.serverDN == null || serverStatus == null || tempServerVersion == null || hasPublicStores == null) {
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}
		/*
		 * checking whether the server is unmanaged
		 */
		else if(serverStatus.equalsIgnoreCase("Unmanaged")) {
			throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
		}

		Hashtable<String,String> credentialMap = com.calvodex.erp.server.scheduler.util.ScheduleDataSources.getCredentialsMap(this.scheduleID);
		String userName = credentialMap.get("userName");
		String password = credentialMap.get("password");
		// The schedule's domain is normalized to its NetBIOS name. getNetBiosName returns the
		// input unchanged if no Domains row matches.
		String domainName = getNetBiosName(credentialMap.get("domainName"));
		String tabName = "Reports";
		String currentDateTime = TimeUtil.getCurrentGMTDateTime();
		// The mailbox-size listener starts with the schedule credentials, the server's legacy DN
		// and the user's legacy DN from MapiUtil. Its dependency type is used after collection.
		MailboxSizeListener mbxSize = new MailboxSizeListener(gatheringServerID,this.serverDN, userName, password, domainName, currentDateTime, MapiUtil.getUserLegacyDN(domainName, userName, password), tabName);  

		// Pauses 3 seconds after the size listener is created before the archive lookup and the
		// archive listener start.
		Thread.sleep(3000);

        // The archive setting is stored per schedule. For schedule 42 the parameter name is
        // "42_ARCHIVE_STATE"; with no row the value stays "WITHOUT_ARCHIVE_DATA".
        Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), scheduleID+"_ARCHIVE_STATE", QueryConstants.EQUAL);
        DataObject archiveCollectionDao = CommonUtil.getPersistence().get("SystemParams", criteria);
        String archiveValue = "WITHOUT_ARCHIVE_DATA";
        if(archiveCollectionDao.size("SystemParams") > 0){
        	Row archive = archiveCollectionDao.getRow("SystemParams");
        	archiveValue=(String)archive.get("PARAM_VALUE");
		}
        ArchiveMailboxSizeListener archmbxSize = new ArchiveMailboxSizeListener(gatheringServerID,this.serverDN, userName, password, domainName, currentDateTime, tabName,archiveValue);  
        // Keeps polling every 100 ms while either listener is unfinished. There is no timeout, so
        // the thread waits until both finish or it is interrupted.
        while(mbxSize != null && !(mbxSize.isCompleted()) || (archmbxSize != null && !(archmbxSize.isCompleted()))) {

           Thread.sleep(100);
        }
        // Runs only after both listeners finish, so the archive sizes it copies come from this
        // collection.
        populateArchiveDaily();
        Timestamp  lastCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgID, "Mailbox Account Properties");
        // A missing timestamp or one on 1970-01-01 marks a first collection and fires the default
        // mailbox-size monitors. This must precede setTaskCollectedTime below, which overwrites
        // that value.
        if (lastCollectedTime == null || (lastCollectedTime!=null && lastCollectedTime.toString().contains("1970-01-01"))) {
		    Long[] catIds = { AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size")};
            ArrayList<Long> monitorIds = AuditCategoryHandler.getDefaultMonitorIds(catIds, orgID);
            AuditMonitorProcessor.triggerDefaultSizeMonitors(monitorIds);
        }

         /*populate Mailbox Account Properties Last Collected Time  */
        java.util.Date today = new java.util.Date();
        Calendar cal = Calendar.getInstance();
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        // Same conversion as a local-to-UTC shift: at UTC-04:00 the offset is -14,400,000 ms, so
        // 10:00 local is stored as 14:00. Nanos are cleared.
        Timestamp currentTime = new Timestamp(today.getTime()-offset);
        currentTime.setNanos(0);
		 CommonUtil.setTaskCollectedTime("Mailbox Account Properties",orgID, currentTime);
        
        offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        currentTime = new Timestamp(today.getTime()-offset);
        currentTime.setNanos(0);
		 CommonUtil.setTaskCollectedTime("Mailbox Account Properties",orgID, currentTime);

        try{
        	// The dependency type comes from the mailbox-size listener only. A DependencyException
        	// propagates to executeTask and becomes the audit message.
        	DependencyHandler handler = DependencyChecker.getInstance().getHandler(mbxSize.getDependencyType(),null);
        	HashMap inputMap = new HashMap();
        	inputMap.put("SERVER_ID",gatheringServerID);
			handler.checkStatus(orgID, inputMap);
    	} catch(DependencyException de){
    		throw de;
    	}

		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - populateTaskInputFields Method End...");
	}
	/**
	 * Looks up Domains where either the NetBIOS name or the domain name equals the input, and
	 * returns the matched row's DOMAIN_NETBIOS_NAME. On no match or any exception it returns the
	 * argument as given, so callers always get a usable value.
	 */
	private String getNetBiosName(String domainName) {
        try{
            Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
            crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false));

            DataObject dao = CommonUtil.getPersistence().get("Domains", crit);

            Row rw = dao.getRow("Domains");
            if(rw !=null)
            {
            domainName = (String)rw.get("DOMAIN_NETBIOS_NAME");
            }
        }catch (Exception e) {
			e.printStackTrace();
		}
        return domainName;
    }
	/**
	 * Copies ARCHIVE_SIZE from ArchiveMailbox into MailboxDaily with one UPDATE joined on
	 * MAILBOX_ID. It is limited to non-deleted archives of this organisation and to today's GMT
	 * row.
	 */
	private void populateArchiveDaily(){

		  try{
			  EmpUtil.emplog(2, Thread.currentThread()+" populateArchiveDaily started for Organization:"+orgID);
			  Persistence per = CommonUtil.getPersistenceLite();
			  UpdateQuery query = new UpdateQueryImpl("MailboxDaily");
			  Join join = new Join(new Table("MailboxDaily"),new Table("ArchiveMailbox"),new String[]{"MAILBOX_ID"},new String[]{"MAILBOX_ID"},Join.INNER_JOIN);
			  query.addJoin(join);
			  Criteria c = new Criteria(Column.getColumn("ArchiveMailbox", "DELETED"),false,QueryConstants.EQUAL);
			  c=c.and(new Criteria(Column.getColumn("ArchiveMailbox", "ORG_ID"),orgID,QueryConstants.EQUAL));
			  // Only the row dated today at 00:00:00 GMT is touched. Days without a MailboxDaily
			  // row for a mailbox get no update.
			  c=c.and(new Criteria(Column.getColumn("MailboxDaily", "DATE"),TimeUtil.getCurrentGMTDate()+" 00:00:00",QueryConstants.EQUAL));
			  query.setCriteria(c);
			  query.setUpdateColumn("ARCHIVE_SIZE", new Column("ArchiveMailbox","ARCHIVE_SIZE"));
			  per.update(query);
			  EmpUtil.emplog(2, Thread.currentThread()+" populateArchiveDaily Completed for Organization:"+orgID);
		  }catch(Exception e){
			  EmpUtil.emplog(2, Thread.currentThread()+" populateArchiveDaily Failed for Organization: "+orgID+" due to:"+e.getMessage());
		  }
	  }
}
