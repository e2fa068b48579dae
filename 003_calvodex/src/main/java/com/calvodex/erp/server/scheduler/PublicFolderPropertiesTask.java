/*
 * Gathers public folder properties for the organisation bound to a schedule, then records when the
 * gathering ran. The constructor looks up the Persistence bean. executeTask stores the schedule,
 * task and instance IDs in fields and calls startPublicFolderPropertiesGathering. That method
 * reads the schedule's credentials, maps the domain to its NetBIOS name, takes the organisation
 * from ScheduleInfo and runs PublicFolderProperties. On failure, executeTask sets the audit status
 * message, still stamps the collected time and rethrows the error as a TaskExecutionException.
 * State is passed between methods through instance fields, so startPublicFolderPropertiesGathering
 * depends on scheduleID having been set first.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.gathering.mapi.PublicFolderProperties;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublicFolderPropertiesTask implements Task{
	
	/**
	 * Set by the constructor and used for the ScheduleInfo lookups; a failed lookup stops the task
	 * from being created at all.
	 */
	private Persistence persistence = null;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	/**
	 * Set while gathering and also read by executeTask's error path, where it is still null if the
	 * failure came before the ScheduleInfo lookup.
	 */
	private Long organizationID;
	private String userName;
	private String password;
	private String domainName;

		
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Loaded once per class; it supplies the fallback audit message when an exception has no
	 * message.
	 */
	private static ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
	
	public PublicFolderPropertiesTask()throws Exception 
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - Constructor Begin...");
		try
		{
			persistence =(Persistence)BeanUtil.lookup("Persistence");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The lookup failure is rethrown, so no task instance exists without a Persistence
			// reference.
			throw e;
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - Constructor End...");
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
		
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - Stopped");
		
	}

	public String tostring()
	{
		return new String("Public Folder Properties Gathering Task");
	}
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - executeTask Method Begin...");
		// These must be set before gathering starts, because startPublicFolderPropertiesGathering
		// reads scheduleID from the field.
		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - The Instance ID : "+taskInstanceID);
		
		try
		{			
			startPublicFolderPropertiesGathering();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String message = e.getMessage();
			// A null message, as with a bare NullPointerException, is replaced by the localized
			// generic "gathering failed" text.
			if(message==null)
			{
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else
			{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			Timestamp currentTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");	
			try
			{
				// The collected time is stamped even after a failure; an error here is only
				// printed, so the original exception is still the one rethrown below.
				CommonUtil.setTaskCollectedTime("Public Folder Properties", organizationID, currentTime);
				logger.log(Level.CONFIG,Thread.currentThread()+" Exception occurred. Updated Public Folder Properties Gathering Task entry in TaskCollectedTime table");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Only the message is carried into the new exception, not the original exception
			// object.
			throw new TaskExecutionException(e.getMessage());
		}
		
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - executeTask Method End...");
	}
	
	public void startPublicFolderPropertiesGathering()throws Exception
	{	
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - startPublicFolderPropertiesGathering Method Begin...");
			
		// Credentials come from the schedule under the keys userName, password and domainName.
		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
		userName = credentialMap.get("userName");
		password = credentialMap.get("password");
		// The domain is normalised to its NetBIOS name before it reaches PublicFolderProperties.
		domainName = getNetBiosName((String) credentialMap.get("domainName"));
		
		DataObject scheduleInformationDataObject=persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
		// The loop stops after the first row; with no rows, organizationID keeps its earlier
		// value, which is null for a fresh instance.
		for(Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo"); scheduleInformationRows.hasNext();) 
		{
			Row scheduleInformationRow = scheduleInformationRows.next();
			organizationID = (Long) scheduleInformationRow.get("ORG_ID");		
			break;
		}
		
		EmpUtil.getInstance();


		String tabName = "Reports";

        PublicFolderProperties pf = new PublicFolderProperties(organizationID, domainName, userName, password, tabName);
		
		//Calling method to get public folder details
		if (organizationID != null)
			pf.gatherPublicFolderProps();
		
		Long orgID = null;
		DataObject scheduleCredentialDataObject=persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL));
		if (scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo")>0)
		{	
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			
			if (scRow != null)	
				orgID = (Long)scRow.get("ORG_ID");
		}
		
		//Update entry in TaskCollectedTime table
		Timestamp currentTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
		// The time is stamped after gathering has finished; an exception thrown by
		// gatherPublicFolderProps skips this and goes to executeTask's error path.
		CommonUtil.setTaskCollectedTime("Public Folder Properties", organizationID, currentTime);
			
		logger.log(Level.CONFIG,Thread.currentThread()+" Public Folder Properties Gathering Task - startPublicFolderPropertiesGathering Method End...");
		return;
	}
	/*
	 * Looks up the given domain name or NetBIOS name in Domains and returns the matching
	 * NetBIOS name; the given name is returned when no entry matches.
	 */
	private String getNetBiosName(String domainName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"),domainName,QueryConstants.EQUAL,false);
			// A row matches if either the NetBIOS name or the full domain name equals the input,
			// so both "CORP" and "corp.example.com" resolve to the same entry.
			crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false));
			DataObject dao = CommonUtil.getPersistence().get("Domains", crit);
			Row rw = dao.getRow("Domains");
			if (rw != null) {
				domainName = (String)rw.get("DOMAIN_NETBIOS_NAME");
			}
		} catch (Exception e) {
			// On a lookup error the input name is returned unchanged.
			e.printStackTrace();
		}
		return domainName;
	}
}
