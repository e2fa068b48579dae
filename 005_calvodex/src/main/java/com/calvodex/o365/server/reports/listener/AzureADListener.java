/*
 * Runs one report on its own thread through the Azure AD command path, in the order that the base
 * class needs. It builds the command, registers this generation with the queue before any record
 * can arrive, and passes itself as the record callback. It then records the status from the error
 * holder, waits for queued rows and completes the report.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AzureADListener extends AbstractListener {
    private static Logger logger = Logger.getLogger("AzureADListener");//No I18N

    @Override
    public Thread.State getReportStatus(){
        return this.getState();
    }

    @Override
    public void run() {
        try {
        	 String comm = CommandHandler.buildCommand(reportId,loginId,reportProps);
        	 NativeException ne = new NativeException();
        	 Hashtable tableProps = this.getQueueProps();
        	 queue.registerForUpdation(baseTableName, generationId,tableProps);
        	 // Records come back through updateData on this object, and any native error is left
        	 // in ne.
        	 PSNativeHandler.execAzureADCommandAsync(comm,CommandHandler.getColumns(reportId),credentials,sessionId,ne,this);
            JSONObject errorMessage = ne.getErrorMessage();
    		logger.log(Level.FINE, "calling setErrorMessage called");
    		this.setErrorMessage(this.generationId, errorMessage);

            this.updateQueue();
            this.completeReport();

        } catch (Exception e) {
    		e.printStackTrace();
        } finally {
        	// Runs even after an exception, so the report never stays marked as running.
        	removeRunningReport(loginId,accountId, reportId, isGraph);
        }
    }
}
