/*
 * Runs one scheduled report as a task-engine job. executeTask takes the schedule ID from the
 * context and the audit ID from the Schedule_Audit row of the context's audit info, then passes
 * both to ReportSchedulerTaskHandler.runSchedulerReport. No failure is rethrown: each is printed
 * and written as the run's audit status message, so the engine sees the method return normally.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ResourceBundle;
import java.util.logging.Logger;

public class ReportSchedulingTask implements Task {

    private static  boolean              licenseFlag     = false;


    private static Logger                logger          = Logger.getLogger("GatheringLogger");

    /**
     * Loaded once when the class initialises; it supplies only the fallback failure text used when
     * an exception carries no message.
     */
    private static ResourceBundle        rb              = ResourceBundleMgr.getInstance().getBundle();

    
    public String tostring(){
    	return new String("Scheduling of Reports Task");
    }



    @Override
    public void stopTask() throws TaskExecutionException {
       
    }

    /*Runs the scheduled report generation for this schedule, using the ID of
    the current Schedule_Audit entry. On failure the audit status message is set.*/
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        
        //---------------------- Audit Details --------------------
        Long scheduleID = taskContext.getScheduleID();
    	taskContext.getTaskID();
    	taskContext.getID();
        
        Long auditID;
        Row auditRow;
        DataObject auditObject ;
        
        try {
                auditObject = taskContext.getAuditInfo();
                auditRow = auditObject.getRow("Schedule_Audit");
                // Column index 1 of the audit row is cast to Long; a value of another type throws
                // ClassCastException, which the generic catch below records.
                auditID = (Long) auditRow.get(1);

                ReportSchedulerTaskHandler.runSchedulerReport(scheduleID, auditID );

        } catch (DataAccessException e1) {
            e1.printStackTrace();
            taskContext.setAuditStatusMessage( e1.getMessage() != null ? e1.getMessage() : rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
        }
        catch ( Exception e )  {
            e.printStackTrace();
            String msg = e.getMessage();
            // Same fallback as the DataAccessException branch: a null message is replaced by the
            // bundle's failed text, otherwise the message is stored as it is.
            if( msg == null )
                    taskContext.setAuditStatusMessage( rb.getString("erp.admin.taskScheduling.gathering_failed_text")); 
            else
                taskContext.setAuditStatusMessage(e.getMessage());
        }
           
    }
   
}
