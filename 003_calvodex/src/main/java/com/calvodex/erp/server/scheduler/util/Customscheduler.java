/*
 * Creates a schedule for a custom task and ties it to one report configuration, returning the new
 * schedule id. ScheduleHandler first writes the schedule and calendar rows. The new id is then
 * stored in the TASK_SCHEDULE column of the AUDReportConfig row whose REPORT_CONFIG_ID equals
 * monitorid. Last, the task is handed to the scheduler with a single Task_Input row.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.logging.Level;

public class Customscheduler
{

	public static Long createCustomtaskschedule(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput,Long monitorid)throws Exception
	{
	ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createCustomtaskschedule Method Begin...");

		Persistence persistence 	= 	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 	scheduler 	=	(Scheduler)BeanUtil.lookup("Scheduler");

		Row 		scheduleRow 	=	ScheduleHandler.populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		// The id is read once here and reused for the calendar rows, the report configuration
		// update and the return value.
		Long scheduleid = (Long)scheduleRow.get("SCHEDULE_ID");
		ScheduleHandler.populateCalendarTableValues(scheduleid, taskName, scheduleTypeInput);
                
                // The report configuration is linked to the schedule before the task is scheduled.
                // The update's result is not checked, so the method goes on even when no row
                // matches monitorid.
                Criteria c=new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorid, QueryConstants.EQUAL);
                UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
                updateQuery.setUpdateColumn("TASK_SCHEDULE", scheduleid);
                updateQuery.setCriteria(c);
                CommonUtil.getPersistence().update(updateQuery); 

		DataObject 	taskInputDO 		=	persistence.constructDataObject();
		Row 		taskInputRow 		=	new Row("Task_Input");

                /* runs in the custom report thread pool, if present */
                DataObject thtDo=CommonUtil.getPersistence().get("ThreadPool",(Criteria)null);
                // Every ThreadPool row is loaded, and the pool is then picked in memory by its
                // exact name.
                Criteria crit=new Criteria(Column.getColumn("ThreadPool","THREADPOOL_NAME"),"CustomReportThreadPool",QueryConstants.EQUAL);
                Row poolrow=thtDo.getRow("ThreadPool",crit);
                // When no pool by that name exists, POOL_ID is left unset and the Task_Input row
                // goes to the scheduler without a pool id.
                if(poolrow!=null)
                 taskInputRow.set("POOL_ID",poolrow.get("THREADPOOL_ID"));

		taskInputDO.addRow(taskInputRow);

		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createCustomtaskschedule Method End...");
                // Callers receive the same SCHEDULE_ID that was written into AUDReportConfig.
                return scheduleid;
	}
}
