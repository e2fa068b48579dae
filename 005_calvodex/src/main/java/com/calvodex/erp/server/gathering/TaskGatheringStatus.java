/*
 * Tracks the state of gathering tasks for each organisation in two places. A lazily created
 * singleton keeps an in-memory map of audit-collection flags, and static helpers read and write
 * TaskCollectedTime rows keyed by task name and org id. updateStatus inserts or updates that row;
 * for Essential Data Gathering it counts retries while the collected time still holds the UTC
 * default and pushes status messages. getTaskExecutionStatusMap turns the retry count into flags,
 * and updateAbortedStatus marks matching rows ABORTED. checkIfTaskScheduled maps a task name to a
 * GatheringTask display key and then looks for Schedule_Audit rows. Database failures are printed
 * and swallowed, so callers get null, false or unchanged rows.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TaskGatheringStatus 
{
	/**
	 * volatile makes the double-checked lock below work: a thread that sees a non-null instance
	 * also sees its map.
	 */
	private static volatile TaskGatheringStatus instance = null;

    /**
     * Keyed by org id and never cleared here, so a stored flag overrides the database fallback for
     * the singleton's lifetime.
     */
    private ConcurrentHashMap<Long, Boolean> auditDataCollectionStatus = null;

   

    public static TaskGatheringStatus getInstance()
    {
        if (instance == null)
        {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building an instance.
            synchronized (TaskGatheringStatus.class)
            {
                if (instance == null)
                {
                    instance = new TaskGatheringStatus();
                }
            }
        }

        return instance;
    }

    private TaskGatheringStatus()
    {
        auditDataCollectionStatus = new ConcurrentHashMap();
    }

    /**
     * A cached flag wins. Without one, it returns true only when the Essential Data Gathering row
     * says PROCESSED, ignoring case. That result is not cached, so each uncached call queries
     * again. It returns false when there is no row or the lookup fails, because getTaskStatus then
     * returns null.
     */
    public Boolean getAuditDataCollectionStatus(final Long orgID) {
		Boolean retVal = (Boolean) false;
		final Object status = this.auditDataCollectionStatus.get(orgID);
		if (status != null) {
			retVal = (Boolean) status;
		} else if ("PROCESSED".equalsIgnoreCase(getTaskStatus(orgID, "Essential Data Gathering"))) {
			retVal = Boolean.TRUE;
		}
		return retVal;
	}

	public void setAuditDataCollectionStatus(final Boolean status, final Long orgID) {
		// ConcurrentHashMap rejects null keys and values, so a null status or orgID throws
		// NullPointerException.
		this.auditDataCollectionStatus.put(orgID, status);
	}
	
	/**
	 * Update the task status in the database for the given task
	 * @param taskName - Task Name
	 * @param status - Status of the task execution
	 */

	public static void updateStatus(Long orgId, String taskName, String status)
	{
		EmpUtil.emplog(2, "Entering updateStatus method:orgId:"+orgId+", Task Name:"+taskName);
		try
		{
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_NAME"),taskName,QueryConstants.EQUAL);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime","ORG_ID"),orgId,QueryConstants.EQUAL);
			// The two criteria are combined with AND, and only one row is read for the task and
			// org pair.
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskCollectedTimeRow = taskCollectedTimeDO.getRow("TaskCollectedTime");
			if(taskCollectedTimeRow != null)
			{
				Timestamp taskCollectedTime = (Timestamp)taskCollectedTimeRow.get("TASK_COLLECTED_TIME");
				Long retryCount = (Long)taskCollectedTimeRow.get("RETRY_COUNT");
				
				// For this task the status changes in only two cases. Example: collected time
				// still the default and retryCount 2 gives count 3 and the new status. With
				// retryCount 5 and status FAILED, neither case matches and the row is written back
				// unchanged.
				if(taskName.equalsIgnoreCase("Essential Data Gathering")) 
				{
					// The Timestamp is compared as text, so this matches only when its toString
					// equals the string from TimeUtil.getDefaultTime.
					if(taskCollectedTime.toString().equals(TimeUtil.getDefaultTime("UTC")) && retryCount < 5L)
					{
						taskCollectedTimeRow.set("RETRY_COUNT", retryCount+1);
						taskCollectedTimeRow.set("TASK_STATUS", status);
						// The message is shown for any status other than PROCESSED, ignoring case.
						boolean showStatus = !status.equalsIgnoreCase("PROCESSED") ? true : false;
						ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, showStatus, true, new JSONObject("{orgId:"+orgId+"}"));
					}
					else if(retryCount >= 5L && status.equalsIgnoreCase("PROCESSED"))
					{
						taskCollectedTimeRow.set("TASK_STATUS", status);
						ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, false, true,new JSONObject("{orgId:"+orgId+"}"));
					}
				}
				else
				{
					taskCollectedTimeRow.set("TASK_STATUS", status);
				}
				// This runs on every path through the update branch, even when no column was
				// changed.
				taskCollectedTimeDO.updateRow(taskCollectedTimeRow);
				CommonUtil.getPersistence().update(taskCollectedTimeDO);
			}
			else
			{
				// With no row yet, it adds one with retry count 0; TASK_COLLECTED_TIME is not set
				// here.
				DataObject writableDao = new WritableDataObject();
				Row rw = new Row("TaskCollectedTime");
				rw.set("TASK_NAME", taskName);
				rw.set("ORG_ID", orgId);
				rw.set("RETRY_COUNT",0L);
				rw.set("TASK_STATUS",status);
				writableDao.addRow(rw);
				CommonUtil.getPersistence().add(writableDao);
				
				if(taskName.equalsIgnoreCase("Essential Data Gathering"))
				{
					// The first insert for Essential Data Gathering always shows the message,
					// whatever the status.
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, true, true, new JSONObject("{orgId:"+orgId+"}"));
				}
			}
		}
		catch (Exception e) {
			// Any failure stops the update partway and is only printed, so the caller gets no
			// error.
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Leaving updateStatus method:orgId:"+orgId+", Task Name:"+taskName);
	}
	
	
	/**
	 * Returns the status of the given task
	 */
	public static String getTaskStatus(Long orgId,String taskName){
		// Null means there is no row or the lookup failed; callers can't tell which.
		String status = null;
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_NAME"),taskName,QueryConstants.EQUAL);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject taskStatusDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskStatusRow = taskStatusDO.getRow("TaskCollectedTime");
			if(taskStatusRow != null){
				status = (String)taskStatusRow.get("TASK_STATUS");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Returns the last job collected time of the given the task
	 */
	public static Timestamp getTaskCollectedTime(Long orgId,String taskName){
		// Null when there is no row for the pair or the lookup fails.
		Timestamp taskCollectedTime = null;
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_NAME"),taskName,QueryConstants.EQUAL);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject taskStatusDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskStatusRow = taskStatusDO.getRow("TaskCollectedTime");
			if(taskStatusRow != null){
				taskCollectedTime = (Timestamp)taskStatusRow.get("TASK_COLLECTED_TIME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskCollectedTime;
	}
	
	/**
	 * Update the task status to aborted status
	 * @param taskName - Task Name
	 */
	public static void updateAbortedStatus(Long orgId, String taskName)
	{
		EmpUtil.emplog(2, "Entering updateAbortedStatus method:orgId:"+orgId+", Task Name:"+taskName);
		try
		{
			UpdateQuery query = new UpdateQueryImpl("TaskCollectedTime");
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_NAME"),taskName,QueryConstants.EQUAL);
			Criteria taskCollectedTimeCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_COLLECTED_TIME"),TimeUtil.getDefaultTime("UTC"),QueryConstants.EQUAL);
			Criteria retryCountCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "RETRY_COUNT"), 5, QueryConstants.LESS_EQUAL);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime","ORG_ID"),orgId,QueryConstants.EQUAL);
			// All four criteria must match, so only rows still at the default time with at most 5
			// retries become ABORTED. A count of 5 is included here, while updateStatus's retry
			// branch stops below 5.
			query.setCriteria(taskNameCriteria.and(retryCountCriteria).and(taskCollectedTimeCriteria).and(orgIdCriteria));
			query.setUpdateColumn("TASK_STATUS","ABORTED");
			CommonUtil.getPersistence().update(query);
			// The hidden status message is sent even when no row matched the update.
			ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING",null, false, true, new JSONObject("{orgId:"+orgId+"}"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Leaving updateAbortedStatus method:orgId:"+orgId+", Task Name:"+taskName);
	}
	
	/**
	 * Returns the isFirstTime, skipGathering and collectOrgDetails flags
	 * derived from the retry count of the given task
	 * @param taskName - Task Name
	 */
	public static HashMap<String, Boolean> getTaskExecutionStatusMap(Long orgId, String taskName)
	{
		// All flags stay false unless a row matches, and a row matches only while its collected
		// time equals the default.
		boolean isFirstTime = false;
		boolean skipGathering = false;
		boolean collectOrgDetails = false;
		HashMap<String, Boolean> taskStatusMap = new HashMap<>();
		EmpUtil.emplog(2, "Entering getTaskExecutionStatusMap():orgId:"+orgId+", Task Name:"+taskName);
		try
		{
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_NAME"),taskName,QueryConstants.EQUAL);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime","ORG_ID"),orgId,QueryConstants.EQUAL);
			Criteria timeCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_COLLECTED_TIME"),TimeUtil.getDefaultTime("UTC"),QueryConstants.EQUAL);
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria).and(timeCriteria));
			Row taskCollectedTimeRow = taskCollectedTimeDO.getRow("TaskCollectedTime");
			if(taskCollectedTimeRow != null)
			{
				// The cast unboxes a Long; a null count throws, the exception is caught, and all
				// three flags stay false.
				long retryCount = (long)taskCollectedTimeRow.get("RETRY_COUNT");
				// The bounds overlap at 5: count 3 sets only isFirstTime, 5 sets isFirstTime and
				// skipGathering, and 6 sets only skipGathering.
				if(retryCount <= 5) isFirstTime = true;
				if(retryCount >= 5) skipGathering = true;
				// The time check repeats the query criterion, so for a matched row this flag
				// depends on retryCount > 0; a count of 0 leaves it false.
				if(retryCount > 0 && taskCollectedTimeRow.get("TASK_COLLECTED_TIME").toString().equals(TimeUtil.getDefaultTime("UTC"))) collectOrgDetails = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		taskStatusMap.put("isFirstTime", isFirstTime);
		taskStatusMap.put("skipGathering",skipGathering);
		taskStatusMap.put("collectOrgDetails", collectOrgDetails);
		EmpUtil.emplog(2, "Leaving getTaskExecutionStatusMap():orgId:"+orgId+", Task Name:"+taskName+", isFirstTime:"+isFirstTime+", skipGathering:"+skipGathering);
		return taskStatusMap;
	}

	/**
	 * Although it declares Exception, every failure is caught and printed, and the method returns
	 * false.
	 */
	public static boolean checkIfTaskScheduled(String taskName, Long orgID) throws Exception
	{
		boolean retVal = false;
		
		try{
			Table table = Table.getTable("GatheringTask");
			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// Known names become display keys before the lookup; other names are looked up as
			// given.
			taskName = getTaskName(taskName);
			Criteria c = new Criteria(Column.getColumn("GatheringTask","TASK_DISPLAY_NAME"),taskName,QueryConstants.EQUAL,false);
			sq.setCriteria(c);
			DataObject dao = CommonUtil.getPersistence().get(sq);
			if(dao.size("GatheringTask")>0){
				// Only the first matching GatheringTask row supplies the task id.
				Row row = dao.getFirstRow("GatheringTask");
				Long taskId = 0L;
				taskId = (Long)row.get("TASK_ID");
				table = Table.getTable("Schedule_Audit");
				sq = new SelectQueryImpl(table);
				sq.addSelectColumn(Column.getColumn(null, "*"));
				c = new Criteria(Column.getColumn("Schedule_Audit","TASK_ID"),taskId,QueryConstants.EQUAL);
				sq.setCriteria(c);
				dao = CommonUtil.getPersistence().get(sq);
				Iterator rows =  dao.getRows("Schedule_Audit");
				// Any Schedule_Audit row for that task id counts as scheduled.
				if(rows.hasNext())
					retVal = true;
			}	

		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Maps the given task name to the display name key stored in the GatheringTask table.
	 * @param taskName
	 * @return display name key of the task, or the given name if it has no mapping
	 */
	private static String getTaskName(String taskName)
	{
		String retVal = taskName;
		// Matching ignores case, so "owa logs" maps to the OWA key, and an unknown name such as
		// "Foo" is returned as "Foo". A null name throws here, which checkIfTaskScheduled catches
		// and turns into false.
		if(taskName.equalsIgnoreCase("Essential Data Gathering"))
		{
			retVal = "erp.admin.taskScheduling.essential_data_gathering_task_name";
		}
		else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
		{
			retVal = "erp.admin.taskScheduling.mailbox_properties_task_name";
		}
		else if(taskName.equalsIgnoreCase("Distribution List Membership"))
		{
			retVal = "erp.admin.taskScheduling.distribution_membership_task_name";
		}
		else if(taskName.equalsIgnoreCase("Mailbox Content"))
		{
			retVal = "erp.admin.taskScheduling.mailbox_content_task_name";
		}
		else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
		{
			retVal = "erp.admin.taskScheduling.message_tracking_logs_task_name";
		}
		else if(taskName.equalsIgnoreCase("OWA Logs"))
		{
			retVal = "erp.admin.taskScheduling.owa_logs_task_name";
		}
		else if(taskName.equalsIgnoreCase("Mailbox Permission"))
		{
			retVal = "erp.admin.taskScheduling.mailbox_permission_task_name";
		}
		else if(taskName.equalsIgnoreCase("Public Folder Properties"))
		{
			retVal = "erp.admin.taskScheduling.public_folder_properties_task_name";
		}
		else if(taskName.equalsIgnoreCase("Public Folder Content"))
		{
			retVal = "erp.admin.taskScheduling.public_folder_content_task_name";
		}
		else if(taskName.equalsIgnoreCase("Failed OWA Logs"))
		{
			retVal = "erp.admin.taskScheduling.fowa_logs_task_name";
		}
		else if (taskName.equalsIgnoreCase("Basic Mailbox Permission")) {
			retVal = "erp.admin.taskScheduling.basic_mailbox_permission_task_name";
		}
		else if (taskName.equalsIgnoreCase("Distribution Group Permission")) {
			retVal = "erp.admin.taskScheduling.distribution_group_permission_task_name";
		}
		
		return retVal;
	}
}
