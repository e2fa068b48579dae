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
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that gathers Public Folder properties for the organization of a schedule, using
 * that schedule's stored credentials. It then records the collection time.
 */
public class PublicFolderPropertiesTask implements Task
{
	private Persistence persistence;// Get the Persistence Object to execute
									// Persistence Operations
	private Long scheduleID, taskID, taskInstanceID;
	private Long organizationID;
	private String userName, password, domainName;
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	// No-Argument Constructor to create an instance
	public PublicFolderPropertiesTask() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - Constructor Begin...");
		try
		{
			// A lookup failure is rethrown, so the task cannot be built without a Persistence
			// object.
			this.persistence = (Persistence) BeanUtil.lookup("Persistence");// Obtain
																			// the
																			// Instance
																			// of
																			// the
																			// Persistence
																			// Object
																			// at
																			// Constructor
																			// Time.
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - Constructor End...");
	}
	
	/**
	 * This method will be called when this Task is stopped. It only logs the
	 * stop.
	 * 
	 */
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - Stopped");
	}
	
	/**
	 * This method returns the name of this Task.
	 * 
	 * @return String - Name of this Task
	 */
	public String tostring()
	{
		return new String("Public Folder Properties Gathering Task");
	}
	
	/**
	 * This method will be called when this Task is run. When it is run, it will
	 * gather Data and will store it in the database.
	 * 
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - executeTask Method Begin...");
		
		// Remove this schedule id from 'waiting schedule' list
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
		
		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		
		// Log Schedule ID, Task ID and Task Instance ID
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - The Schedule ID : " + this.scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - The Task ID     : " + this.taskID);
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - The Instance ID : " + this.taskInstanceID);
		try
		{
			startPublicFolderPropertiesGathering();// Call the
											// startPublicFolderPropertiesGathering()
											// method to start Gathering
			
		}
		catch (Exception e)
		{
			e.printStackTrace();// Any Exception occures in this method, catch
								// and print as error
			
			String message = e.getMessage();
			// A null message falls back to the localized gathering-failed text, so the audit
			// status is never left blank.
			if (message == null)
			{
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else
			{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			
			// Even if the Gathering fails, update the Task
			// Collected Time
			Timestamp currentTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
			// A failure while recording the time is only printed, so the exception thrown below is
			// still the original one.
			try
			{
				// organizationID can still be null here if the failure came before the
				// ScheduleInfo lookup.
				CommonUtil.setTaskCollectedTime("Public Folder Properties", this.organizationID, currentTime);
				logger.log(Level.CONFIG, Thread.currentThread()
						+ " Exception occurred. Updated Public Folder Properties Gathering Task entry in TaskCollectedTime table");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Only the message is carried over, so the thrown exception has no cause or original
			// stack trace.
			throw new TaskExecutionException(e.getMessage());// then through the
															// Exception as
															// TaskExecutionException
		}
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - executeTask Method End...");
	}
	
	/**
	 * This method obtains the credentials and the organization of the
	 * schedule, gathers the Public Folder properties for that organization and
	 * then updates the Task Collected Time.
	 */
	public void startPublicFolderPropertiesGathering() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - startPublicFolderPropertiesGathering Method Begin...");
		
		// First get the Credentials Details of the Server for Scheduled
		// Gathering
		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
		this.userName = credentialMap.get("userName");
		this.password = credentialMap.get("password");
		// The domain from the credentials is replaced by its NetBIOS name when the Domains table
		// has a match. Otherwise it passes through unchanged.
		this.domainName = getNetBiosName(credentialMap.get("domainName"));
		
		// Get the Organization of this Schedule
		DataObject scheduleInformationDataObject = this.persistence.get("ScheduleInfo", new Criteria(Column.getColumn(
				"ScheduleInfo", "SCHEDULE_ID"), this.scheduleID, QueryConstants.EQUAL));
		
		Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
		// Only the first matching row is read. With no row, organizationID keeps whatever value it
		// already held.
		if (scheduleInformationRows.hasNext())
		{
			Row scheduleInformationRow = scheduleInformationRows.next();
			organizationID = (Long) scheduleInformationRow.get("ORG_ID");
		}
		
		EmpUtil.getInstance();
		String tabName = "Reports";
		// The object is built even when organizationID is null, but gathering runs only when it is
		// set.
		PublicFolderProperties pf = new PublicFolderProperties(organizationID,this.domainName, this.userName, this.password,tabName);
		
		if (organizationID != null)
		{
			pf.gatherPublicFolderProps();
		}
		
		Long orgID = null;
		DataObject scheduleCredentialDataObject = this.persistence.get("ScheduleInfo", new Criteria(Column.getColumn(
				"ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));// Get
																					// DataObject
																					// for
																					// SCHEDULE_ID
																					// from
																					// ScheduleInfo
																					// Table
		if (scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
		{
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");// Get
																				// the
																				// First
																				// Row
			if (scRow != null)
			{
				orgID = (Long) scRow.get("ORG_ID");// get the ORG_ID in
															// that Row
			}
		}
		// Set the time of completion of any Task
		Timestamp currentTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
		// This uses the same "Public Folder Properties" key as the failure path in executeTask, so
		// the collected time advances whether gathering succeeds or fails.
		CommonUtil.setTaskCollectedTime("Public Folder Properties", this.organizationID, currentTime);
		
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Public Folder Properties Gathering Task - startPublicFolderPropertiesGathering Method End...");
	}

	// Get the NetBios Name of the domain from the Domains table
	private String getNetBiosName(String domainName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dao = CommonUtil.getPersistence().get("Domains", crit);

			Row rw = dao.getRow("Domains");
			if (rw != null)
			{
				domainName = (String) rw.get("DOMAIN_NETBIOS_NAME");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainName;
	}
}// End of PublicFolderPropertiesTask Class
