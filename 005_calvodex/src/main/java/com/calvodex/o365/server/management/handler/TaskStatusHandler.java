/*
 * Tracks task executions in the O365TaskExecutionDetails table and in an in-memory JSON list held
 * by a lazily created singleton. addTaskToList inserts a WAITING row and appends its JSON form to
 * the list. updateTaskGenerationDetails writes a new status to the row, then updates the matching
 * list entries or, for FINISHED and STOPPED, drops them. getTaskStatusForUser reads only the list,
 * so a task shows there only after being added in this process and until it ends.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskStatusHandler
{
	/**
	 * Status codes stored in STATUS_CODE; FINISHED and STOPPED count as ended and take the task
	 * out of the list.
	 */
	public static final Long WAITING = 0L, RUNNING = 1L, PROCESSED_INPUT = 2L, FINISHED = 3L, STOPPED = 4L;

	private static TaskStatusHandler handler;

	/**
	 * Guards singleton creation and every read and write of taskDetails in these methods; the
	 * nested synchronized blocks re-enter it, which Java monitors allow.
	 */
	private static final Object LOCK_OBJ = new Object();

	public JSONArray taskDetails = new JSONArray();

	private static Logger logger = Logger.getLogger("TaskStatus Handler");

	public static TaskStatusHandler getInstance()
	{
		synchronized (LOCK_OBJ)
		{
			if (handler == null)
			{
				handler = new TaskStatusHandler();
			}
		}
		return handler;
	}

	private TaskStatusHandler()
	{
		taskDetails = new JSONArray();
	}

	/**
	 * Looks up the row by execution id; if none exists, neither the table nor the list changes.
	 * Exceptions are printed and swallowed, so callers get no failure signal.
	 */
	public static void updateTaskGenerationDetails(Long executionId, Long status, String msg)
	{
		synchronized (LOCK_OBJ)
		{
			try
			{

				Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"),
						executionId, QueryConstants.EQUAL);
				DataObject genDetails = DataAccess.get("O365TaskExecutionDetails", criteria);
				if (!genDetails.isEmpty())
				{
					Row row = genDetails.getFirstRow("O365TaskExecutionDetails");
					row.set("STATUS_CODE", status);
					row.set("STATUS_MSG", msg);
					logger.log(Level.FINE, "Status row" + row.getAsJSON());
					genDetails.updateRow(row);
					DataAccess.update(genDetails);

					TaskStatusHandler handler = TaskStatusHandler.getInstance();
					synchronized (LOCK_OBJ)
					{
						// An ended task is removed by rebuilding the array. Walking from the end
						// reverses the kept entries, e.g. [A,B,C] minus B becomes [C,A]. Entries
						// lacking TASK_EXECUTION_ID are dropped too.
						if (status.equals(STOPPED) || status.equals(FINISHED))
						{
							// Drop the ended task from the in-memory list
							JSONArray taskDetails = handler.taskDetails;

							JSONArray newStatusArray = new JSONArray();
							for (int itr = taskDetails.length() - 1; itr >= 0; itr--)
							{
								JSONObject taskDetail = taskDetails.getJSONObject(itr);
								// getLong returns a primitive, so executionId is unboxed and
								// compared by value.
								if (taskDetail.has("TASK_EXECUTION_ID") && taskDetail.getLong("TASK_EXECUTION_ID") != executionId)
								{
									newStatusArray.put(taskDetail);
								}
							}
							handler.taskDetails = newStatusArray;
							if (newStatusArray.length() == 0)
							{
								handler = null;
							}
						}
						else
						{
							JSONArray taskDetails = handler.taskDetails;
							for (int itr = taskDetails.length() - 1; itr >= 0; itr--)
							{
								JSONObject taskDetail = taskDetails.getJSONObject(itr);
								// Entries are changed in place, so a caller holding an object from
								// getTaskStatusForUser sees the new status.
								if (taskDetail.has("TASK_EXECUTION_ID") && taskDetail.getLong("TASK_EXECUTION_ID") == executionId)
								{
									taskDetail.put("STATUS_CODE", status);
									taskDetail.put("STATUS_MSG", msg);
									logger.log(Level.FINE, "updated status in local object");
								}
							}
							logger.log(Level.INFO,
									"Task status updated to ::" + status + "gen id ::" + executionId);
						}
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	public static void stopTask(Long genId)
	{
		updateTaskGenerationDetails(genId, STOPPED, "Task Stopped");
	}

	/**
	 * The technician must exist before anything is inserted. The row is stored first and only then
	 * added to the list, so a failed insert leaves the list unchanged; any failure returns null.
	 */
	public static JSONObject addTaskToList(JSONObject taskProps)
	{
		try
		{
			JSONObject technicianDetail = TechnicianUserHandler.getTechnicianDetails(taskProps.getLong("USER_ID"));
			if (technicianDetail == null)
			{
				throw new Exception("Technician Not Found");
			}
			DataObject object = new WritableDataObject();
			Row row = new Row("O365TaskExecutionDetails");
			row.set("TASK_ID", Long.valueOf(taskProps.getLong("TASK_ID")));
			row.set("USER_ID", Long.valueOf(taskProps.getLong("USER_ID")));
			row.set("TECHNICIAN_NAME", technicianDetail.getString("NAME"));
			row.set("O365_ACCOUNT_ID", Long.valueOf(taskProps.getLong("O365_ACCOUNT_ID")));
			row.set("GENERATION_TIME", new Date(System.currentTimeMillis()));
			row.set("STATUS_CODE", WAITING);
			row.set("DATA_TABLE_NAME", taskProps.getString("DATA_TABLE_NAME"));
			object.addRow(row);
			DataAccess.add(object);
			synchronized (LOCK_OBJ)
			{
				TaskStatusHandler handler = TaskStatusHandler.getInstance();
				JSONObject stat = DBUtil.rowToJson(row);
				handler.taskDetails.put(stat);
				return stat;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first entry matching all three ids, as the live list object, or null if none
	 * match; a null argument fails when unboxed.
	 */
	public static JSONObject getTaskStatusForUser(Long userId, Long taskId, Long accountId) throws Exception
	{
		TaskStatusHandler handler = TaskStatusHandler.getInstance();

		synchronized (LOCK_OBJ)
		{
			JSONArray arr = handler.taskDetails;
			int size = arr.length();
			for (int itr = 0; itr < size; itr++)
			{
				JSONObject obj = arr.getJSONObject(itr);
				if (obj.getLong("USER_ID") == userId && obj.getLong("TASK_ID") == taskId
						&& obj.getLong("O365_ACCOUNT_ID") == accountId)
				{
					return obj;
				}
			}
		}

		return null;
	}
}
