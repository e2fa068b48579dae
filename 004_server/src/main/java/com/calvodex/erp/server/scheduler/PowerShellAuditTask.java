/*
 * Runs a scheduled PowerShell audit for one server. The schedule ID from the task context selects
 * the audit server data. The first PowerShellServer row in that data gives a SERVER_ID, which the
 * collection manager singleton resolves to a server. The task goes on only when that server's
 * admin status for "audit" is on. It then hands a new PowerShellCollector for the server to the
 * shared PowerShell thread pool under the "audit" key. Each failed check logs at SEVERE and
 * returns, and exceptions are printed rather than thrown, so the scheduler never sees this task
 * fail.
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
import com.calvodex.erp.server.util.EmpUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class   PowerShellAuditTask implements Task
{
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Stopping does nothing in this method, and a collector already handed to the pool is not
	 * touched here.
	 */
	public void stopTask() throws TaskExecutionException
	{
		
    }
	public String toString(){return "PowerShell Audit";}
	
	 public void executeTask(TaskContext taskContext) throws TaskExecutionException
	    {
		 
		 PowerShellServer logServer = null;
		 try
		 {
			 EmpUtil.logging(Level.CONFIG,Thread.currentThread()+" Power Shell Audit Task - Constructor Begin...","audit");
				Long scheduleId = taskContext.getScheduleID();
				DataObject auditServerDAO = PowerShellServerDBHandler.getAuditServerDAO(scheduleId);
				if(auditServerDAO.isEmpty())
				{
					EmpUtil.logging(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataObject is empty...","audit");
					return;
				}
				// The DataObject can be non-empty and still hold no PowerShellServer row, so this
				// null check is separate from the isEmpty check above.
				Row serverRow = auditServerDAO.getFirstRow("PowerShellServer");
				if(serverRow==null)
				{
					EmpUtil.logging(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - server not found...","audit");
					return;
				}
				// SERVER_ID is cast to Long. Any other type throws ClassCastException, which the
				// catch below prints, and the run ends without collection.
				logServer = PowerShellCollectionManager.getInstance().getDataCollectionServer((Long)serverRow.get("SERVER_ID"));
				if(logServer==null)
				{
					EmpUtil.logging(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataCollectionServer not found in DataCollectionManager...","audit");
					return;
				}
				if(!logServer.getAdminStatus("audit"))
				{
					EmpUtil.logging(Level.SEVERE,Thread.currentThread()+" Power Shell Audit Task - DataCollectionServer not Enabled...","audit");
					return;
				}
				PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
				PowerShellCollector collector = new PowerShellCollector(logServer);
				threadPool.runTask(collector,"audit");
		 }
		 catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
 		// The early returns above skip this closing log. It is reached only after the collector is
 		// submitted or after an exception has been caught.
 		try{
			EmpUtil.logging(Level.CONFIG,Thread.currentThread()+" Power Shell Audit Task - Constructor Ends...","audit");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}	
	}
}
