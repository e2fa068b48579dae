/*
 * Starts a PowerShell collection for the server tied to the schedule that fired this task. The
 * schedule ID selects a database row, and that row's SERVER_ID resolves the live server held by
 * PowerShellCollectionManager. If that server is enabled, a new PowerShellCollector for it is
 * queued on the shared PowerShellThreadPool. A missing row, an unknown server or a disabled server
 * ends the run with a SEVERE log and no collection. Exceptions are printed and swallowed, so the
 * scheduler never sees this run fail.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServer;
import com.calvodex.erp.server.datacollection.powershell.PowerShellThreadPool;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellAuditTask implements Task
{
	private static Logger logger=Logger.getLogger("GatheringLogger");
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" Power Shell Audit Task - Constructor Begin...");
		PowerShellServer logServer = null;
		try
		{
			Long scheduleId = taskContext.getScheduleID();
			// The schedule ID is the only key from this run to a server; an empty result means no
			// server row is bound to this schedule.
			DataObject auditDO = PowerShellServerDBHandler.getAuditServerDAO(scheduleId);
			if(auditDO.isEmpty())
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataObject is empty...");
				return;
			}
			Row serverDetailsRow = auditDO.getFirstRow("PowerShellServer");
			if(serverDetailsRow == null)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - server not found...");
				return;
			}
			// The row supplies only SERVER_ID; the admin status comes from the manager's in-memory
			// server, so a server that is in the database but not held by the manager is skipped.
			logServer = PowerShellCollectionManager.getInstance().getDataCollectionServer((Long)serverDetailsRow.get("SERVER_ID"));
			if(logServer==null)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataCollectionServer not found in DataCollectionManager...");
				return;
			}
			if(logServer.getAdminStatus()==false)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataCollectionServer not Enabled...");
				return;
			}
			PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
			PowerShellCollector collector = new PowerShellCollector(logServer);
			// The collector runs on a pool thread, so this method returns once it is queued and
			// does not learn how the collection ends.
			threadPool.runTask(collector);		 
		}
		catch(Exception ex)
		{
			// Exceptions are only printed, so the task engine records the run as completed.
			ex.printStackTrace();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Power Shell Audit Task - Constructor Ends...");
	}
	/**
	 * There is nothing to interrupt here, since the collection itself runs on the pool.
	 */
	public void stopTask() throws TaskExecutionException
	{
	}
	@Override
	public String toString()
	{
		return "PowerShell Audit";
	}
}
