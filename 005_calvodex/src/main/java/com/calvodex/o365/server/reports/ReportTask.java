/*
 * Contract for report jobs that ReportsThreadPool creates by class name, gives ids and a report
 * row, runs, stops and polls for thread state.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public interface ReportTask
{
    public void init(Row reportRow);
    public void executeTask(JSONObject request);
    public Long getGenerationId();
    public void setGenerationId(Long generationId);
    public void setAccountId(Long aid);
    public void setLoginId(Long sid);
    public void setErrorMessage(Long generationId, JSONObject result);
    public void stopReport();
    public Thread.State getReportStatus();
}
