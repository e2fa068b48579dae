/*
 * Starts an audit collection for the organisation tied to the schedule that fired this task. The
 * schedule ID selects a PowerShellOrg row, and its ORG_ID resolves the live organisation held by
 * PowerShellCollectionManager. Only an organisation that is both enabled and configured gets a
 * PowerShellOrgCollector, which is queued on the shared PowerShellThreadPool with the "audit"
 * argument. Each failed check logs at SEVERE and returns without collecting. Exceptions are
 * printed and swallowed, so the task engine never sees a failure.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.PowerShellOrg;
import com.calvodex.erp.server.datacollection.powershell.PowerShellOrgCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellThreadPool;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellOrgAuditTask implements Task
{
	private static Logger logger=Logger.getLogger("GatheringLogger");
	public void executeTask(TaskContext taskContext)throws TaskExecutionException
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" PowerShellOrgAuditTask - executeTask Begin...");
		PowerShellOrg logOrg = null;
		try
		{
			Long scheduleId = taskContext.getScheduleID();
			DataObject auditDO = PowerShellOrgDBHandler.getAuditOrgDAO(scheduleId);
			if(auditDO.isEmpty())
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataObject is empty...");
				return;
			}
			// Only the first PowerShellOrg row is used, even if the schedule's data holds more
			// than one.
			Row orgDetailsRow = auditDO.getFirstRow("PowerShellOrg");
			if(orgDetailsRow == null)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - server not found...");
				return;
			}
			// ORG_ID is cast to Long; any other type throws here and ends up in the catch below.
			logOrg = PowerShellCollectionManager.getInstance().getDataCollectionOrg((Long)orgDetailsRow.get("ORG_ID"));
			if(logOrg == null)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not found in DataCollectionManager...");
				return;
			}
			if(logOrg.getAdminStatus() == false)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not Enabled...");
				return;
			}
			// An enabled organisation is still skipped until it is configured.
			if(logOrg.getIsConfigured() == false)
			{
				logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not Configured...");
				return;
			}
			PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
			PowerShellOrgCollector collector = new PowerShellOrgCollector(logOrg);
			// This method returns as soon as the collector is queued; the audit itself runs on a
			// pool thread.
			threadPool.runTask(collector, "audit");
		}
		catch(Exception ex)
		{
				// The exception is only printed, so the run is reported as finished normally.
				ex.printStackTrace();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" PowerShellOrgCollector - executeTask Ends...");
	}
	public void stopTask() throws TaskExecutionException
	{
	}
	@Override
	public String toString()
	{
		// Returns the same label as PowerShellAuditTask.
		return "PowerShell Audit";
	}
}
