/*
 * Implements the task engine's Task so that each run logs a start line, calls
 * O365DashboardHandler.updateDashboard, then logs an end line; stopTask does nothing.
 */
package com.calvodex.erp.server.o365.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.o365.handler.O365DashboardHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task updates the dashboard
 */
public class O365DashboardUpdater implements Task
{

    private static Logger logger = Logger.getLogger("O365Logger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            logger.log(Level.INFO, "Dashboard Updater Task - Starting.....");
            O365DashboardHandler.updateDashboard();
        }
        catch (Exception e)
        {
            // Exceptions are logged at INFO with their stack trace and not rethrown, so the end
            // line below is still written.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Dashboard Updater Task - Ending.....");
    }

    public void stopTask() throws TaskExecutionException
    {
    }
}
