/*
 * Runs a scheduled PowerShell audit for one organization. The schedule ID selects the audit org
 * data, and its first PowerShellOrg row yields an ORG_ID that the collection manager singleton
 * resolves to an org. The org must be both admin-enabled and configured before a new
 * PowerShellOrgCollector is handed to the shared thread pool, with a null key rather than the
 * server task's "audit" key. Each failed check logs at SEVERE and returns, and exceptions are
 * printed, never rethrown.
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

public class   PowerShellOrgAuditTask implements Task
{
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public void stopTask() throws TaskExecutionException
	{
		
    }
	public String toString(){return "PowerShell Audit";}
	
	 public void executeTask(TaskContext taskContext) throws TaskExecutionException
	    {
		 logger.log(Level.CONFIG,Thread.currentThread()+" PowerShellOrgAuditTask - executeTask Begin...");
	      PowerShellOrg logOrg = null;
	      try
			 {
				Long scheduleId = taskContext.getScheduleID();
				DataObject auditOrgDAO = PowerShellOrgDBHandler.getAuditOrgDAO(scheduleId);
				if(auditOrgDAO.isEmpty())
				{
					logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataObject is empty...");
					return;
				}
				Row orgRow = auditOrgDAO.getFirstRow("PowerShellOrg");
				if(orgRow==null)
				{
					logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - server not found...");
					return;
				}
				
				// ORG_ID is cast to Long. Another type throws, the catch prints it, and the run
				// ends without starting collection.
				logOrg = PowerShellCollectionManager.getInstance().getDataCollectionOrg((Long)orgRow.get("ORG_ID"));
				if(logOrg==null)
				{
					logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not found in DataCollectionManager...");
					return;
				}
				if(!logOrg.getAdminStatus())
				{
					logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not Enabled...");
					return;
				}
				// This check comes after the admin status check, so an org that is both disabled
				// and unconfigured is reported only as not enabled.
				if(!logOrg.getIsConfigured())
				{
					logger.log(Level.SEVERE,Thread.currentThread()+" PowerShellOrgAuditTask - DataCollectionServer not Configured...");
					return;
				}
				PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
				PowerShellOrgCollector collector = new PowerShellOrgCollector(logOrg);
				threadPool.runTask(collector,null);
			
			 }
			 catch(Exception ex)
			  {
				  ex.printStackTrace();
			  }
	        // Reached after submission or after a caught exception, but not after any of the early
	        // returns above.
	        logger.log(Level.CONFIG,Thread.currentThread()+" PowerShellOrgCollector - executeTask Ends...");
	      	}
}
