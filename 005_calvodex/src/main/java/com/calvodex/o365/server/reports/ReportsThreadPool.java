/*
 * Holds report requests and, on its own thread, starts each waiting one once a native session of
 * its kind (Exchange, MSOnline or AzureAD) can be held for its credentials. Every second the
 * thread scans the queue under the list's lock. A report moves from WAITING to RUNNING when a
 * session is held. It leaves the queue when its task terminates, when holding fails with a
 * NativeException, or when executeTask fails. addReportToQueue and removeReportFromQueue use the
 * same lock; stopping a running report only marks it STOPPING and stops its session's operation,
 * leaving the scan to drop it later. The thread exits when the queue is empty after a scan, or was
 * already empty when it started.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsThreadPool extends Thread
{
    /**
     * Reports in start order, though addReportToQueue may insert at a chosen position; the methods
     * here lock on this list itself.
     */
    private ArrayList<Report> queue = new ArrayList<>();
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void run()
    {
        try
        {
            // Size is read once before the loop, so a thread started with an empty queue ends at
            // once; inside the loop it is refreshed each pass and after each removal.
            int size = queue.size();
            while(size>0)
            {
                // Sleeping outside the lock lets callers add or remove reports between scans.
                sleep(1000);
                synchronized (queue) {
                size = queue.size();
                for(int i=0;i<queue.size();i++)
                {
                    Report report = queue.get(i);
                    // Only WAITING reports try for a session; RUNNING and STOPPING ones are only
                    // checked below for a terminated task.
                    if(report.mSTATUS==Report.WAITING)
                    {
                        Long sessionId;
                        switch (report.type)
                        {
                            case EXCHANGE:
                                // First asks whether a session could be available for these
                                // credentials, then tries to hold one; -1 means none was held, and
                                // isAllowedToCreate is then cleared and passed on later attempts.
                                if(PSNativeHandler.isExchangeSessionAvailable(report.o365Credential))
                                {
                                    try {
                                        if ((sessionId = PSNativeHandler.checkAndHoldExchange(report.o365Credential, report.isAllowedToCreate)) != -1) {
                                            report.mSTATUS = Report.RUNNING;
                                            // The held session id goes into the request for the
                                            // task to use, and onto the report so it can be
                                            // released or stopped later.
                                            report.request.put("SESSION_ID", sessionId);
                                            report.sessionId = sessionId;
                                            logger.log(Level.INFO, "executing exchange with session id " + sessionId);
                                            executeTask(report);
                                        } else report.isAllowedToCreate = false;
                                    }
                                    catch (NativeException ne)
                                    {
                                        // A failed hold ends the report: the generation status
                                        // becomes the native error message, or STOPPED when there
                                        // is none, and the report leaves the running set and the
                                        // queue.
                                        AbstractListener.setGenerationStatus(report.request.getLong("GENERATION_ID"), ne.getErrorMessage() != null ? ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED");
                                        AbstractListener.removeRunningReport(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
                                        queue.remove(report);
                                        size = queue.size();
                                    }
                                }
                                break;
                            // Same hold-and-start steps as the Exchange case, using the MSOnline
                            // session calls.
                            case MSOL:
                                if(PSNativeHandler.isMsolSessionAvailable(report.o365Credential))
                                {
                                    try {
                                        if ((sessionId = PSNativeHandler.checkAndHoldMSOnline(report.o365Credential, report.isAllowedToCreate)) != -1)
                                        {
                                                report.mSTATUS = Report.RUNNING;
                                                report.request.put("SESSION_ID", sessionId);
                                                report.sessionId = sessionId;
                                                logger.log(Level.INFO, "executing msol with session id" + sessionId);
                                                executeTask(report);
                                        }
                                        else report.isAllowedToCreate = false;
                                    }
                                    catch (NativeException ne)
                                    {
                                        AbstractListener.setGenerationStatus(report.request.getLong("GENERATION_ID"), ne.getErrorMessage()!=null ? ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED");
                                        AbstractListener.removeRunningReport(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
                                        queue.remove(report);
                                        size = queue.size();
                                    }
                                }
                                break;
                            // Same hold-and-start steps again, using the AzureAD session calls.
                            case AZUREAD:
                                if(PSNativeHandler.isAzureADSessionAvailable(report.o365Credential))
                                {
                                    try {
                                        if ((sessionId = PSNativeHandler.checkAndHoldAzureAD(report.o365Credential,report.isAllowedToCreate)) != -1) {
                                            report.mSTATUS = Report.RUNNING;
                                            report.request.put("SESSION_ID", sessionId);
                                            report.sessionId = sessionId;
                                            logger.log(Level.INFO, "executing AzureAd with session id" + sessionId);
                                            executeTask(report);
                                        }
                                        else report.isAllowedToCreate = false;
                                    }
                                    catch (NativeException ne)
                                    {
                                        AbstractListener.setGenerationStatus(report.request.getLong("GENERATION_ID"), ne.getErrorMessage() != null ? ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED");
                                        AbstractListener.removeRunningReport(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
                                        queue.remove(report);
                                        size = queue.size();
                                    }
                                }
                                break;
                        }
                    }
                    else if(report.taskThread!=null && report.taskThread.getReportStatus() == Thread.State.TERMINATED)
                    {
                        // A started report whose task has terminated is dropped and the scan ends
                        // there, so at most one finished report is removed per pass and the rest
                        // wait for the next second.
                        logger.log(Level.FINE,"Removing thread ::",report.request.get("REPORT_ID"));
                        queue.remove(report);
                        size = queue.size();
                        break;
                    }
                }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the report's O365Reports row, creates the class named in CLASS_NAME through its
     * no-argument constructor, sets its ids and runs it with the request. taskThread is assigned
     * only after executeTask returns, so until then the report is never checked for termination.
     */
    public void executeTask(Report report)
    {
        try
        {
            DataObject dataObject = ReportHandler.getReportDetails(report.reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            Class c = Class.forName(report.request.getString("CLASS_NAME").trim());
            ReportTask listener = (ReportTask) c.newInstance();
            listener.setGenerationId(report.request.getLong("GENERATION_ID"));
            listener.setAccountId(report.accountId);
            listener.setLoginId(report.request.getLong("USER_ID"));
            listener.init(reportRow);
            listener.executeTask(report.request);
            report.taskThread = listener;
        }
        catch (Exception e)
        {
            // Any failure releases the session held for this report's type and drops the report
            // from the queue and the running set; run calls this while holding the queue lock.
            if(report.type==ReportType.EXCHANGE)
                PSNativeHandler.releaseExchangeSession(report.o365Credential, report.sessionId);
            else if(report.type==ReportType.MSOL)
                PSNativeHandler.releaseMsolSession(report.o365Credential, report.sessionId);
            else if(report.type==ReportType.AZUREAD)
                PSNativeHandler.releaseAzureADSession(report.o365Credential, report.sessionId);
            logger.log(Level.INFO, "Report Execution failed :: "+report.reportId);
            queue.remove(report);
            AbstractListener.removeRunningReport(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
            e.printStackTrace();
        }
    }

    public void addReportToQueue(JSONObject request) throws Exception
    {
        synchronized (queue)
        {
            logger.log(Level.FINE,"Adding report");
            // When QUEUE_INDEX is present and not past the end, the report is inserted there, e.g.
            // with three queued, index 1 makes it second and index 5 appends it; a request missing
            // required keys throws from the Report constructor and nothing is added.
            if(request.has("QUEUE_INDEX") && queue.size() >= request.optInt("QUEUE_INDEX"))
                queue.add(request.optInt("QUEUE_INDEX"), new Report(request));
            else
                queue.add(new Report(request));
        }
    }

    public void removeReportFromQueue(long reportId, long accountId) throws Exception
    {
        synchronized (queue)
        {
            // Scans from the newest report and acts only on the first match not already STOPPING.
            // A started report has its task and its session's native operation stopped, but stays
            // queued until run sees its task terminated; one not yet started is removed at once.
            // Either way it leaves the running-report set.
            for(int i=queue.size()-1;i>=0;i--)
            {
                Report report = queue.get(i);
                if(report.reportId == reportId && report.accountId == accountId && report.mSTATUS != Report.STOPPING)
                {
                    report.mSTATUS = Report.STOPPING;
                    AbstractListener.removeRunningReport(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"));
                    if(report.taskThread != null){
                        report.taskThread.stopReport();
                        if(report.type==ReportType.MSOL) {
                            logger.log(Level.INFO, "Stopping msol running report:"+reportId);
                            PSNativeHandler.stopMsolOperation((O365CredentialProvider.O365Credential) report.request.get("CREDENTIALS"), report.sessionId, new NativeException());
                        }
                        else if(report.type==ReportType.EXCHANGE) {
                            logger.log(Level.INFO, "Stopping exchange running report:"+reportId);
                            PSNativeHandler.stopExchangeOperation((O365CredentialProvider.O365Credential) report.request.get("CREDENTIALS"), report.sessionId, new NativeException());
                        }
                        else if(report.type==ReportType.AZUREAD) {
                            logger.log(Level.INFO, "Stopping azuread running report:"+reportId);
                            PSNativeHandler.stopAzureADOperation((O365CredentialProvider.O365Credential) report.request.get("CREDENTIALS"), report.sessionId, new NativeException());
                        }
                    }
                    else{
                        queue.remove(report);
                        logger.log(Level.INFO, "Stopped thread before executing");
                    }
                    break;
                }
            }
        }
    }

    public int getreportStatus(long reportId,long accountId) throws Exception
    {
        synchronized (queue) {
        // Returns RUNNING, WAITING or STOPPING for the most recently queued match, or -1 when none
        // is queued.
        for(int i=queue.size()-1;i>=0;i--)
        {
            Report report = queue.get(i);
            if(report.reportId == reportId && report.accountId == accountId)
                return report.mSTATUS;
        }
        }
        return -1;
    }


    /**
     * Chooses which session kind a report holds and which hold, release and stop calls apply to
     * it.
     */
    private enum ReportType
    {
        MSOL,EXCHANGE, AZUREAD;
    }

    public static class Report
    {
        public static final int RUNNING = 0;
        public static final int WAITING = 1;
        public static final int STOPPING = 2;

        public JSONObject request;
        public ReportType type;
        public long reportId;
        public long accountId;
        /**
         * One of RUNNING, WAITING or STOPPING; a new report starts as WAITING.
         */
        public int mSTATUS;
        public Long sessionId;
        /**
         * Cleared after a hold attempt returns -1, and passed on to later hold attempts.
         */
        public boolean isAllowedToCreate = true;
        /**
         * The started task; null until executeTask returns successfully.
         */
        public ReportTask taskThread;
        public O365CredentialProvider.O365Credential o365Credential;

        public Report(JSONObject request) throws Exception
        {
            this.request = request;
            String mClass = request.getString("CLASS_NAME");
            // The type comes from a substring match on the class name; a name matching none of the
            // three leaves type null.
            if(mClass.contains("ExchangeListener"))
                type = ReportType.EXCHANGE;
            else if(mClass.contains("MSOnlineListener"))
                type = ReportType.MSOL;
            else if(mClass.contains("AzureADListener"))
                type = ReportType.AZUREAD;
            // Taken from the request's CREDENTIALS entry and passed to every session call for this
            // report.
            this.o365Credential = (O365CredentialProvider.O365Credential) request.get("CREDENTIALS");
            this.reportId = request.getLong("REPORT_ID");
            this.accountId = request.getLong("O365_ACCOUNT_ID");
            mSTATUS = WAITING;
        }
    }
}
